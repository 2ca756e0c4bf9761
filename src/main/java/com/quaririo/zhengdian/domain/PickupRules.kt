/*
 * Gathers fixed lookup data in one object that has no methods and no mutable state:
 * brand-to-domain pairs, a drink-spec regex kept as a string, a year range, and keyword lists and
 * sets for signature drinks, receipt footers, delivery hints, noise, store and venue words, dates,
 * brands and order modes. Every member is a read-only list, a set or a constant. In the regex, a
 * bare 冰, 热 or 温 counts only when bounded by the line edge, whitespace or a listed separator, so
 * "冰/少糖" yields 冰 and 少糖 while "冰美式" yields nothing.
 */
package com.quaririo.zhengdian.domain

object PickupRules {
    /**
     * Pairs keep their declared order and let one brand key carry several domains, as luckin does
     * with two; every key is lower-case ASCII.
     */
    val qrBrandDomains: List<Pair<String, List<String>>> =
        listOf(
            "luckin" to listOf("yyds.co", "lkcoffee.com"),
            "heytea" to listOf("heytea.com"),
            "cotti" to listOf("cotticoffee.com"),
            "mixue" to listOf("mxbc.net"),
        )

    // Matches drink spec tokens: ice, sugar, cup size, cream/milk options, espresso shots, straws and temperature.
    const val SPEC_PATTERN: String =
        "(?:全冰去水|标准冰|正常冰|少少冰|少冰|微冰|多冰|去冰|冰沙|热饮|常温|不另外加糖|标准糖|标准甜|全糖|少少甜|少少糖|少甜|多甜|少糖|微甜|微糖|半糖|[一二三四五六七八九]分[糖甜]|0卡糖|无糖|超大杯|特大杯|大杯|中杯|小杯|标准杯|\\d{1,2}\\s?冰杯|冰杯|热杯|\\d{1,2}\\s?oz|[【(（][大中小][】)）]|(?<=磨砂[-—])[大中小]|默认奶油|去奶油|分装奶油|可可奶盖|抹茶奶盖|芝士奶盖|换燕麦奶|换巴旦木奶|脱脂奶|意式精萃|加浓|精萃|单份浓缩|双份浓缩|粗吸管|细吸管|小吸管|[【(（][冰热][】)）]|(?<=^|[\\s/·、,，|｜(（【])[冰热温](?=$|[\\s/·、,，|｜)）】]))"

    /**
     * Upper end of the year range, set above YEAR_FILTER_MIN.
     */
    const val YEAR_FILTER_MAX: Int = 2035

    const val YEAR_FILTER_MIN: Int = 2015

    /**
     * Entries are lower-case, e.g. "橙c美式" and "aac金奖", unlike drinkLexicon's "橙C美式", so a
     * case-sensitive comparison needs lower-cased input; "产品身份标识" and "lk-" are markers rather
     * than drink names.
     */
    val luckinSignatureDrinks: List<String> =
        listOf(
            "橙c美式",
            "柚c美式", "柠c美式", "小黄油美式",
            "小黄油拿铁", "小青桔美式", "马斯卡彭",
            "轻轻茉莉", "轻轻乌龙", "瑞纳冰", "椰云拿铁",
            "丝绒拿铁", "厚乳拿铁", "可可黑巧", "深烘豆",
            "aac金奖", "产品身份标识", "lk-",
        )

    /**
     * Entries are name starts, e.g. "霸气杨" opens "霸气杨枝甘露" in drinkLexicon.
     */
    val nayukiSignatureDrinks: List<String> =
        listOf(
            "霸气杨",
            "茉莉初雪",
        )

    /**
     * Holds "备注：" and "备注:", plus "电话：", "电话:" and "电話", covering full-width and ASCII colons and
     * the traditional form.
     */
    val footerStopKeywords: List<String> =
        listOf(
            "产品身份", "身份标识", "含nfc", "含进口", "99%高浓度",
            "每日现打", "每日鲜打", "基于饮品", "原料检测", "检测报告",
            "建议尽快", "100%千目级", "wbc世界冠军", "备注：", "备注:",
            "请提前电话", "供餐具", "电话：", "电话:", "电話", "分钟内享用",
            "口感更佳", "naisnow",
        )

    /**
     * "请提前电话" is a prefix of "请提前电话联系", so any text that contains the longer entry also contains
     * the shorter one.
     */
    val deliveryFallbackKeywords: List<String> =
        listOf(
            "请提前电话联系", "请提前电话", "供餐具", "专星配送", "骑手",
        )

    val specRecipeKeywords: List<String> =
        listOf(
            "不另外加糖", "少少甜", "深烘", "埃塞", "意式豆", "奶盖", "牛奶",
            "标准糖", "少冰", "去冰", "正常冰",
        )

    /**
     * Some entries, such as "naisnow", "自取" and "专星配送", also appear in other lists here; each list
     * is separate, so editing one leaves the others unchanged.
     */
    val drinkNoiseKeywords: List<String> =
        listOf(
            "luckin", "coffee", "瑞幸咖啡", "星巴克", "starbucks", "库迪",
            "cotti", "喜茶", "heytea", "古茗", "goodme", "霸王茶姬", "chagee",
            "茶百道", "chapanda", "蜜雪冰城", "mixue", "建议尽快", "风味更",
            "温馨提示", "小时内饮用", "服务热线", "客服电话", "400-",
            "门店", "店)", "店）", "欢迎光临", "小程序", "扫码", "请朋友喝",
            "热量", "大卡", "取餐号", "取餐码", "取茶号", "取单号", "口令",
            "封口贴", "专星配送", "核对杯身", "出品核验", "现磨浓缩",
            "请避免放置", "影响风味", "会员", "亲爱的", "naisnow", "nayuki",
            "备注", "供餐", "电话", "分钟内", "磨砂-", "粗吸管", "细吸管",
            "小吸管", "严选产地", "自然好料", "鲜活成分", "成分表", "咖啡因",
            "茶多酚", "来杯灵感", "潜力茗星", "保温袋", "淘宝闪购", "美团",
            "饿了么", "京东秒送", "自取", "订单号", "下单时间", "实付", "谢谢惠顾",
        )

    /**
     * Some entries contain others, e.g. "可可黑巧拿铁" inside "99%可可黑巧拿铁" and "丝绒拿铁" inside "生椰丝绒拿铁".
     */
    val drinkLexicon: List<String> =
        listOf(
            "99%可可黑巧拿铁",
            "马斯卡彭生酪拿铁", "百香果C美式", "三重芝芝厚抹", "生椰丝绒拿铁",
            "可可黑巧拿铁", "小黄油美式", "小黄油拿铁",
            "小青桔美式", "抹茶瑞纳冰", "标准美式",
            "加浓美式", "精萃澳白", "橙C美式", "生椰拿铁", "丝绒拿铁",
            "厚乳拿铁", "生酪拿铁", "椰云拿铁", "焦糖玛奇朵",
            "陨石拿铁", "轻轻茉莉", "轻轻乌龙", "柚C美式", "柠C美式",
            "卡布奇诺", "馥芮白", "摩卡", "霸气杨枝甘露",
            "霸气芝士草莓", "霸气橙子", "霸气葡萄",
            "茉莉初雪", "伯牙绝弦", "桂花乌龙",
            "青青糯山", "多肉葡萄", "多肉桃李",
            "烤黑糖波波牛乳",
        )

    /**
     * Generic words rather than full names; some overlap, e.g. "牛乳" inside "牛乳茶" and "鲜奶" inside
     * "鲜奶茶".
     */
    val drinkCategoryKeywords: List<String> =
        listOf(
            "拿铁", "美式", "澳白", "馥芮白", "摩卡", "卡布奇诺", "玛奇朵",
            "厚抹", "黑巧", "瑞纳冰", "冷萃", "冰萃", "手冲", "轻乳茶",
            "茉莉", "乌龙", "星冰乐", "气泡", "牛乳茶", "牛乳", "可可",
            "抹茶", "鸳鸯", "柠檬茶", "奶茶", "泰奶", "果茶", "酸奶",
            "芒果", "台芒", "杨枝", "甘露", "冰沙", "芝士", "草莓",
            "橙子", "葡萄", "波波", "鲜奶茶", "鲜奶", "椰奶", "生酪", "水果茶",
        )

    /**
     * The letters g, m, o, k and l are listed in both cases, next to units and symbols such as ℃,
     * % and 杯.
     */
    val leadingBlockedChars: Set<Char> =
        setOf(
            '.', '%', '-', ':', '/', '元', '块', '折', '分', '℃', '°',
            '杯', '年', '月', '日', 'g', 'G', 'm', 'M', 'o', 'O', 'k',
            'K', 'l', 'L',
        )

    /**
     * Mixes roasting and ingredient words, such as "深烘焙" and "可可粉", with service, order and
     * payment terms.
     */
    val storeNoiseKeywords: List<String> =
        listOf(
            "到店取", "门店自取", "到店自取", "到店", "自取", "店内", "本店",
            "进店", "离店", "全店", "全国门店", "指定门店", "部分门店",
            "附近门店", "适用门店", "切换门店", "店长", "店员", "客服",
            "热线", "服务电话", "电话", "投诉", "监督", "温馨提示", "建议尽快",
            "小时内", "分钟内", "口感更佳", "风味更佳", "欢迎光临", "谢谢惠顾",
            "请保管", "开发票", "扫码", "小程序", "请朋友喝", "热量", "大卡",
            "产品身份", "身份标识", "检测报告", "原料", "配料", "取餐号", "取茶号",
            "取单号", "口令", "订单编号", "订单号", "交易单号", "商户单号",
            "支付方式", "实付", "应付", "应收", "实收", "找零", "优惠", "满减",
            "红包", "配送费", "打包费", "餐盒费", "餐具", "备注", "请提前",
            "商品", "单价", "数量", "小计", "合计", "总计", "再来一单",
            "联系商家", "申请售后", "评价", "关注", "深烘焙", "中烘焙", "浅烘焙",
            "新鲜烘焙", "现磨", "可可豆", "可可粉", "金奖豆", "拼配", "400-",
        )

    /**
     * "餐厅" is contained in "茶餐厅" and "西餐厅", so text containing either longer suffix also contains
     * the shorter one.
     */
    val diningVenueSuffixes: List<String> =
        listOf(
            "餐厅", "饭店", "酒家", "酒楼", "菜馆", "面馆", "粉店", "米线",
            "馄饨", "饺子馆", "食堂", "火锅", "烤肉", "烧烤", "串串", "居酒屋",
            "料理", "寿司", "拉面", "大排档", "茶餐厅", "小馆", "私房菜",
            "西餐厅", "牛排馆", "披萨", "汉堡", "烘焙坊", "面包房", "饼屋",
            "甜品店", "糖水铺", "咖啡馆", "茶楼",
        )

    /**
     * Shares entries such as "订单号" and "实付" with storeNoiseKeywords, but the two lists are kept
     * apart.
     */
    val receiptDocumentKeywords: List<String> =
        listOf(
            "订单详情", "账单详情", "订单编号", "订单号", "交易单号", "商户单号",
            "下单时间", "支付时间", "结账时间", "创建时间", "付款时间",
            "支付方式", "实付", "应付", "应收", "实收", "找零", "合计", "总计",
            "小计", "打包费", "配送费", "餐盒费", "收银员", "收银", "机号",
            "桌号", "台号", "团购券", "券码", "核销", "再来一单", "申请售后",
            "联系商家", "骑手",
        )

    val dateSkipKeywords: List<String> =
        listOf("保质期", "有效期", "生产日期", "到期", "过期", "生日", "成立")

    object BrandKeywords {
        val LUCKIN: List<String> = listOf("瑞幸", "luckin", "小蓝杯")
        val COTTI: List<String> = listOf("库迪", "庫迪", "cotti")
        val STARBUCKS: List<String> = listOf("星巴克", "starbucks")
        // Covers "hey" followed by an ASCII or full-width comma, each with and without a space.
        val HEYTEA: List<String> = listOf("喜茶", "heytea", "来杯灵感", "hey,来杯", "hey，来杯", "hey, 来杯", "hey， 来杯")
        val MIXUE: List<String> = listOf("蜜雪冰城", "蜜雪", "mixue")
        val CHAGEE: List<String> = listOf("霸王茶姬", "chagee")
        // Lists both "good me" and "goodme", the spaced and unspaced forms.
        val GOODME: List<String> = listOf("古茗", "good me", "goodme", "潜力茗星")
        val CHABAIDAO: List<String> = listOf("茶百道", "chapanda")
        val NAYUKI: List<String> = listOf("奈雪", "nayuki", "naisnow")
        val MANNER: List<String> = listOf("manner")
        // Empty, so a search through it never finds a keyword.
        val OTHER: List<String> = emptyList()
    }

    object ModeKeywords {
        /**
         * "自取" also appears in storeNoiseKeywords and drinkNoiseKeywords.
         */
        val PICKUP: List<String> = listOf("自提", "自取", "到店取", "门店自取")
        /**
         * "闪购" is contained in "淘宝闪购", so any text with the longer entry also contains the shorter
         * one.
         */
        val DELIVERY: List<String> =
            listOf("外送", "外卖", "配送", "淘宝闪购", "闪购", "美团", "饿了么", "京东秒送")
        val DINE_IN: List<String> = listOf("堂食")
    }
}
