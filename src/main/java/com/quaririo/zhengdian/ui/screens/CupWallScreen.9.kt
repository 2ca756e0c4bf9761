package com.quaririo.zhengdian.ui.screens
