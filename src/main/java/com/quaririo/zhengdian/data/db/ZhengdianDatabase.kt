package com.quaririo.zhengdian.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [EntryEntity::class, PhotoEntity::class],
    views = [EntryStickerEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class ZhengdianDatabase : RoomDatabase() {
    abstract fun entryDao(): EntryDao

    companion object {
        @Volatile
        private var instance: ZhengdianDatabase? = null

        fun getInstance(context: Context): ZhengdianDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ZhengdianDatabase::class.java,
                    "zhengdian.db",
                ).build().also { instance = it }
            }
    }
}
