/*
 * Pulls a pickup code, brand, pickup mode, spec, drink name and store name out of the OCR text
 * lines of an order screenshot. Most extractors first cut the lines down to those before the first
 * footer keyword, then match keyword lists from PickupRules and the regex fields below. parse,
 * drinkName and branchOrStoreName score each line and keep the best one; parse also uses line
 * heights when Line carries them. resolveBrand lets a brand found from a QR URL host override the
 * OCR brand, and composeStoreName joins a brand display name with a branch. Every field is
 * read-only, so the public calls can run in any order.
 */
package com.quaririo.zhengdian.domain

/**
 * 取餐截图 OCR 文本识别：取餐码、品牌、取餐方式、规格、饮品名与门店名。
 */
object PickupCode {
  /**
   * These keyword lists are read from PickupRules once, when the object initializes. brand checks
   * the two signature-drink lists only after no PickupBrand keyword matches, and it checks the
   * Luckin list first.
   */
  private val luckinSignatureDrinks: List<String> = PickupRules.luckinSignatureDrinks
  private val nayukiSignatureDrinks: List<String> = PickupRules.nayukiSignatureDrinks
  private val footerStopKeywords: List<String> = PickupRules.footerStopKeywords
  private val deliveryFallbackKeywords: List<String> =
    PickupRules.deliveryFallbackKeywords

  // region 规格/饮品规则
  private val specRegex: Regex = Regex("")
  /**
   * In parse, a line that contains one of these keywords gets hasRecipeCue. Every later line is
   * then marked recipeLineFound, which pushes standalone and leading codes below the 80 cutoff
   * unless they are tall.
   */
  private val specRecipeKeywords: List<String> =
    PickupRules.specRecipeKeywords

  /**
   * These are matched against lowercased text. A line that contains one is skipped by drinkName,
   * and it is never appended as a tail.
   */
  private val drinkNoiseKeywords: List<String> =
    PickupRules.drinkNoiseKeywords

  /**
   * A token counts as a hit when it appears, case-insensitively, in the raw line or in the cleaned
   * line. A hit raises the base score from 30 to 75, and the token can serve as the pick when the
   * cleaned text is unusable.
   */
  private val drinkLexicon: List<String> =
    PickupRules.drinkLexicon

  /**
   * A pick that contains one of these gets +60. A tail line must contain one before it is
   * appended.
   */
  private val drinkCategoryKeywords: List<String> =
    PickupRules.drinkCategoryKeywords

  // endregion

  // region 取餐码规则
  private val leadingBlockedChars: Set<Char> =
    PickupRules.leadingBlockedChars

  /**
   * leadingCodeRange only uses capture group 1 of this regex.
   */
  private val leadingCodeRegex: Regex = Regex("")

  /**
   * Group 1 of the first line that matches is returned directly, before any scoring.
   */
  private val labelRegex: Regex = Regex("")

  /** A 组：正则与基础分。 */
  private val rule1ARegexes: List<Pair<Regex, Int>> =
    listOf(
      Regex("") to 110,
      Regex("") to 108,
      Regex("") to 106,
    )

  /** B 组。 */
  private val rule1BRegex: Regex = Regex("")

  /**
   * This is removed from the whitespace-free line before the remainder is tested against
   * standaloneCodeRegex.
   */
  private val barePrefixRegex: Regex = Regex("")

  /** C 组：独立码行。 */
  private val standaloneCodeRegex: Regex = Regex("")

  /**
   * This is used as a splitter: the non-empty pieces are joined with one space, so runs of
   * whitespace collapse.
   */
  private val whitespaceRegex: Regex = Regex("")

  // endregion

  // region 清理规则
  private val specSplitRegex: Regex = Regex("")

  /**
   * This runs after the removal regexes and the code exclusion, and before the whitespace
   * collapse.
   */
  private val bracketCleanupRegex: Regex = Regex("")

  /**
   * These are applied in order, and each match is replaced by a space. They feed the A group and
   * the standalone check. The B group sees the unstripped line.
   */
  private val interferenceRegexes: List<Regex> =
    listOf(
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
    )

  /**
   * These are applied in order, with each match replaced by a space. The last one is specRegex, so
   * spec words never stay inside a drink name.
   */
  private val cleanDrinkRemoveRegexes: List<Regex> =
    listOf(
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex("""(?:自提|到店取|门店自取|外送|外卖|配送|堂食)"""),
      Regex(""),
      specRegex,
    )
  // endregion

  // region 门店规则
  private val storeNoiseKeywords: List<String> =
    PickupRules.storeNoiseKeywords

  /**
   * A match uses endsWith or contains, so containing the suffix anywhere is enough.
   */
  private val diningVenueSuffixes: List<String> =
    PickupRules.diningVenueSuffixes

  /**
   * These are applied in order, and each match is replaced by an empty string.
   */
  private val storeTailNoiseRegexes: List<Regex> =
    listOf(
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
      Regex(""),
    )

  /**
   * Group 1 is the store text. The first valid match in any line wins over the scoring pass.
   */
  private val explicitStoreRegex: Regex = Regex("")

  /**
   * A candidate that matches gets the top store score, 95.
   */
  private val bracketBranchRegex: Regex = Regex("")

  /**
   * A candidate that matches this is rejected as a store name.
   */
  private val storePriceOrTimeRegex: Regex = Regex("")

  // endregion

  /** 截取首个页脚关键词行之前的文本；若首行即命中则退回全部文本。*/
  fun coreTexts(texts: List<String>): List<String> =
    texts
      .takeWhile { text -> text.lowercase().let { core -> footerStopKeywords.none { core.contains(it) } } }
      .takeIf { it.isNotEmpty() } ?: texts

  /**
   * This mirrors coreTexts for Line. Empty input stays empty, and a footer on the first line falls
   * back to all lines.
   */
  private fun coreLines(lines: List<Line>): List<Line> =
    lines
      .takeWhile { line -> line.text.lowercase().let { core -> footerStopKeywords.none { core.contains(it) } } }
      .takeIf { it.isNotEmpty() } ?: lines

  /**
   * ASCII-only input loses all whitespace. Other input keeps single spaces between words. The
   * result is then uppercased and capped at 20 chars, so " a 12 " gives "A12". Blank input returns
   * null.
   */
  fun normalize(raw: String): String? {
    val cleaned = raw.trim()
    if (cleaned.isEmpty()) return null
    val compact =
      if (cleaned.all { it.code < 128 }) {
        cleaned.filterNot { it.isWhitespace() }.uppercase()
      } else {
        whitespaceRegex.split(cleaned).filter { it.isNotEmpty() }.joinToString(" ")
          .uppercase()
      }
    if (compact.isEmpty()) return null
    return compact.take(20)
  }

  /**
   * 仅 1-3 位数字窗口取餐号（如 007、12、100）。
   */
  fun wallNumber(code: String): Int? =
    if (code.length in 1..3 && code.all { it in '0'..'9' }) code.toIntOrNull() else null

  /**
   * This matches on all texts, including the footer, lowercased. Brands are tried in
   * PickupBrand.entries order, and the first keyword hit wins.
   */
  fun brand(texts: List<String>): PickupBrand? {
    val joined = texts.joinToString(" ").lowercase()
    PickupBrand.entries.firstOrNull { brand -> brand.keywords.any { it in joined } }?.let { return it }
    if (luckinSignatureDrinks.any { it in joined }) return PickupBrand.LUCKIN
    if (nayukiSignatureDrinks.any { it in joined }) return PickupBrand.NAYUKI
    return null
  }

  /**
   * 由订单二维码 URL 的 host 反推品牌。
   */
  fun matchBrandFromQrPayload(payload: String): PickupBrand? {
    val host = extractHttpHost(payload) ?: return null
    // Domains match exactly or as a parent after a dot, so a host that only shares trailing
    // letters without the dot does not match. The iteration order of qrBrandDomains decides which
    // brand wins when two lists could match.
    for ((brandRaw, domains) in PickupRules.qrBrandDomains) {
      if (domains.any { host == it || host.endsWith(".$it") }) {
        return PickupBrand.fromRaw(brandRaw)
      }
    }
    return null
  }

  /** 二维码品牌主权裁决：QR 域名命中则覆盖 OCR 判定，否则保留 OCR 候选（可空）。 */
  fun resolveBrand(ocrBrand: PickupBrand?, qrPayloads: List<String>): PickupBrand? =
    qrPayloads.firstNotNullOfOrNull { matchBrandFromQrPayload(it) } ?: ocrBrand

  /** 严格 http(s) host 提取：拒绝 userinfo、IPv6 字面量、非法端口；host 小写有效 DNS 名。*/
  private fun extractHttpHost(payload: String): String? {
    val trimmed = payload.trim()
    if (trimmed.isEmpty()) return null
    val rest =
      when {
        // The scheme is compared without regard to case. Any scheme other than http or https
        // returns null.
        trimmed.length >= 8 && trimmed.substring(0, 8).equals("https://", ignoreCase = true) ->
          trimmed.substring(8)
        trimmed.length >= 7 && trimmed.substring(0, 7).equals("http://", ignoreCase = true) ->
          trimmed.substring(7)
        else -> return null
      }
    // The authority ends at the first '/', '?' or '#'.
    val authority = rest.takeWhile { it !in charArrayOf('/', '?', '#') }
    if (authority.isEmpty()) return null
    if (authority.contains('@')) return null // userinfo
    if (authority.startsWith('[')) return null // IPv6 字面量
    if (authority.any { it.code <= 0x20 || it.code == 0x7f }) return null // 含空白/控制符
    // Text after one colon must be an empty port or at most 5 digits. A second colon rejects the
    // host. For example, "x.y:443" leaves the host "x.y".
    val colon = authority.indexOf(':')
    val host =
      if (colon >= 0) {
        val port = authority.substring(colon + 1)
        if (port.contains(':')) return null
        if (port.isNotEmpty() && (port.length > 5 || port.any { it !in '0'..'9' })) return null
        authority.substring(0, colon)
      } else {
        authority
      }
    // One trailing dot is dropped before lowercasing.
    val canon = (if (host.endsWith('.')) host.dropLast(1) else host).lowercase()
    if (canon.isEmpty()) return null
    val labels = canon.split(*charArrayOf())
    // A host with a single label is rejected.
    if (labels.size < 2) return null
    for (label in labels) {
      // Each label must be non-empty, must not start or end with a hyphen, and may use only a–z,
      // 0–9 and '-'. As a result, non-ASCII hosts return null.
      if (label.isEmpty() || label.startsWith('-') || label.endsWith('-')) return null
      if (label.any { it !in 'a'..'z' && it !in '0'..'9' && it != '-' }) return null
    }
    return canon
  }

  /**
   * Mode keywords are matched case-sensitively on the core texts, in PickupMode.entries order. The
   * delivery fallback then searches all texts, footer included.
   */
  fun mode(texts: List<String>): PickupMode? {
    val core = coreTexts(texts).joinToString(" ")
    PickupMode.entries.firstOrNull { mode -> mode.keywords.any { it in core } }?.let { return it }
    val joined = texts.joinToString(" ")
    if (deliveryFallbackKeywords.any { it in joined }) return PickupMode.DELIVERY
    return null
  }

  /** 串联各行匹配到的规格词（按首见顺序去重）。*/
  fun spec(texts: List<String>): String? {
    // Matches are taken from the core texts. Spaces are removed and the ends are trimmed before
    // the checks below.
    val found = mutableListOf<String>()
    for (text in coreTexts(texts)) {
      for (match in specRegex.findAll(text)) {
        val spec =
          when (val trimmed = match.value.replace(" ", "").trim(*charArrayOf())) {
            "" -> ""
            "" -> ""
            "" -> ""
            else -> trimmed
          }
        // Empty results are dropped, and repeats keep their first position. The survivors are
        // joined with no separator, which is why specItems needs specSplitRegex to split them
        // again.
        if (spec.isNotEmpty() && spec !in found) {
          found += spec
        }
      }
    }
    if (found.isEmpty()) return null
    return found.joinToString("")
  }

  /** 将合并后的规格串拆回独立词项。 */
  fun specItems(spec: String): List<String> =
    specSplitRegex
      .split(spec)
      .map { it.trim() }
      .filter { it.isNotEmpty() }

  /**
   * The result is the range of group 1 within text. It is null when group 1 did not take part in
   * the match.
   */
  fun leadingCodeRange(text: String): IntRange? {
    if (text.trim().isEmpty()) return null
    val match = leadingCodeRegex.find(text) ?: return null
    val codeGroup = match.groups[1] ?: return null
    val after =
      text.substring(codeGroup.range.last + 1).firstOrNull { !it.isWhitespace() }
    // If the next non-whitespace char after the code is a digit or a blocked char, the code is
    // rejected. This stops a code from being cut off the front of a longer number.
    if (after != null && (after in '0'..'9' || after in leadingBlockedChars)) return null
    return codeGroup.range
  }

  /**
   * These lines carry no heights, so the median is 0 and no tall-number bonuses apply.
   */
  fun parseTexts(texts: List<String>): String? =
    parse(texts.map { Line(text = it) })

  /** 先按标签取码，否则按各规则与字高打分，取最高分（≥80）的候选码。*/
  fun parse(lines: List<Line>): String? {
    val core = coreLines(lines)
    if (core.isEmpty()) return null
    // Label stage: the first line whose label capture normalizes to a value returns immediately.
    for (line in core) {
      val match = labelRegex.find(line.text) ?: continue
      val candidate = match.groupValues[1].takeUnless { it.uppercase() == "" }
      if (candidate != null) {
        normalize(candidate)?.let { return it }
      }
    }

    val tokenHeights = core.map { it.height }.filter { it > 0.0 }.sorted()
    // For an even count this picks the upper middle. For example, heights [10, 12, 20, 30] give a
    // median of 20.
    val medianTokenHeight = if (tokenHeights.isEmpty()) 0.0 else tokenHeights[tokenHeights.size / 2]
    val maxTokenHeight = tokenHeights.lastOrNull() ?: 0.0
    val hasHeightSignal = core.size >= 2 && medianTokenHeight > 0.0

    data class Candidate(val code: String, val score: Int, val height: Double)

    // When scores tie, the taller candidate wins.
    val byScoreThenHeight = compareBy<Candidate> { it.score }.thenBy { it.height }

    // The tallest line must reach 1.4 × median; with a median of 20 it needs at least 28. The
    // result only decides whether the short-digit caps below apply.
    val lastTokenIsTallest = hasHeightSignal && maxTokenHeight >= medianTokenHeight * 1.4

    val candidates = mutableListOf<Candidate>()
    // 一旦出现含配方关键词的行，其后各行的独立码降分
    var recipeLineFound = false
    for ((index, line) in core.withIndex()) {
      val textRaw = line.text.trim()
      if (textRaw.isEmpty()) continue

      // The token height is preferred. The tall test compares it with the median of line heights,
      // and it needs only a positive median, not hasHeightSignal.
      val effectiveTokenHeight = line.tokenHeight ?: line.height
      val isTallNumber =
        medianTokenHeight > 0.0 && effectiveTokenHeight >= medianTokenHeight * 1.4

      val bCodeRaw =
        rule1BRegex
          .find(textRaw)
          ?.groupValues
          ?.get(1)
          ?.let(::normalize)
      if (bCodeRaw != null) {
        // B-group hits get 116, or 122 when tall, which is the highest base score.
        val score = (if (isTallNumber) 6 else 0) + 116
        candidates += Candidate(bCodeRaw, score, effectiveTokenHeight)
      }
      val stripped = stripInterference(textRaw)
      val hasRecipeCue = specRecipeKeywords.any { it in textRaw }
      // Every A regex that hits adds its own candidate: 110, 108 or 106, plus 6 when tall.
      for ((regex, baseScore) in rule1ARegexes) {
        val hit =
          regex
            .find(stripped)
            ?.groupValues
            ?.get(1)
            ?.let(::normalize)
        if (hit != null) {
          val score = baseScore + (if (isTallNumber) 6 else 0)
          candidates += Candidate(hit, score, effectiveTokenHeight)
        }
      }
      val packed = stripped.filterNot { it.isWhitespace() }
      val barePart = barePrefixRegex.replace(packed, "")
      if (barePart.matches(standaloneCodeRegex)) {
        val isPureDigits = barePart.all { it in '0'..'9' }
        val digitCount = barePart.count { it in '0'..'9' }
        // Year-like 4-digit strings are rejected, and so are pure-digit strings longer than 4.
        if (!looksLikeYearFourDigit(barePart) && (!isPureDigits || digitCount <= 4)) {
          val bare = normalize(barePart)
          if (bare != null) {
            // Worked scores: "12" at index 1 with no recipe cue is 74 + 18 = 92. "A12" at index 0
            // is 90 + 18 = 108. A non-tall code after a recipe line scores 90 − 65 = 25 and is
            // dropped.
            val hasShortTailDigits = isPureDigits && digitCount < 3
            val base = if (hasShortTailDigits) 74 else 90
            var score = base
            if (index <= 3 && !recipeLineFound && !hasRecipeCue) score += 18
            if (isTallNumber) score += 26
            if (recipeLineFound || hasRecipeCue) {
              if (!isTallNumber) score -= 65
            }
            // The caps below apply only without a tall outlier. For example, "7" at index 1 of 5
            // lines goes from 92 down to 65. "12" at index 5 of 6 lines goes from 74 down to 70.
            // Both then fall below 80.
            if (!lastTokenIsTallest && hasShortTailDigits) {
              if (!isTallNumber) {
                if (digitCount == 1 && core.size > 3) score = minOf(score, 65)
                else if (index > 3 && core.size > 4) score = minOf(score, 70)
              }
            }
            candidates += Candidate(bare, score, effectiveTokenHeight)
          }
        }
      } else if (stripped.isNotEmpty()) {
        val codeRange = leadingCodeRange(stripped)
        if (codeRange != null) {
          val code = normalize(stripped.substring(codeRange))
            ?.takeUnless { looksLikeYearFourDigit(it) }
          if (code != null && !(code.length > 4 && code.all { it in '0'..'9' })) {
            val score =
              when {
                isTallNumber -> 96
                recipeLineFound || hasRecipeCue -> 0
                // Index 0 scores 94 and index 3 scores 88. Lines after index 3 score 0 and are not
                // added.
                index <= 3 -> 84 + maxOf(0, 10 - index * 2)
                else -> 0
              }
            if (score > 0) candidates += Candidate(code, score, effectiveTokenHeight)
          }
        }
      }
      // The flag is set after scoring, so the cue line itself is judged through hasRecipeCue.
      if (hasRecipeCue) recipeLineFound = true
    }

    return candidates
      .filter { it.score >= 80 }
      .maxWithOrNull(byScoreThenHeight)
      ?.code
  }

  /**
   * 饮品名：逐行清洗后打分取最高者，必要时拼接下一行的短尾巴。
   */
  fun drinkName(texts: List<String>, excludingCode: String? = null): String? {
    val core = coreTexts(texts)
    var bestPick: String? = null
    var bestScore = Int.MIN_VALUE
    var bestIndex = -1
    for ((index, line) in core.withIndex()) {
      val raw = line.trim()
      if (raw.isEmpty()) continue
      // Lines with an ASCII or full-width comma are skipped.
      if (',' in raw || '\uFF0C' in raw) continue
      if (drinkNoiseKeywords.any { raw.lowercase().contains(it) }) continue

      val cleaned = cleanDrinkLine(raw, excludingCode)
      val rawLower = raw.lowercase()
      val cleanedLower = cleaned?.lowercase().orEmpty()

      val lexiconHit =
        drinkLexicon.firstOrNull { token ->
          val lower = token.lowercase()
          lower in rawLower || lower in cleanedLower
        }

      val pick =
        when {
          // Cleaned text is preferred when it has 2–18 chars with at least 2 Han chars. Otherwise
          // the lexicon token is used. A line with neither is skipped.
          cleaned != null && cleaned.length in 2..18 && hanCount(cleaned) >= 2 -> cleaned
          lexiconHit != null -> lexiconHit
          else -> continue
        }

      // Even when the pick is the cleaned text, a lexicon hit still sets the base to 75. For
      // example, a cleaned pick at index 2 with a hit and a category word scores 75 + 60 + 15 =
      // 150.
      var score =
        if (lexiconHit == null) {
          30
        } else {
          75
        }
      if (drinkCategoryKeywords.any { pick.contains(it) }) score += 60
      if (index in 1..4 || (index == 0 && core.size <= 4)) score += 15
      // An enumeration comma (U+3001) in the raw line costs 30 points when the pick is shorter
      // than the line.
      if ('\u3001' in raw && pick.length < raw.length) score -= 30
      // With a strict comparison, the earlier line keeps a tie.
      if (bestPick == null || score > bestScore) {
        bestScore = score
        bestPick = pick
        bestIndex = index
      }
    }
    val pick = bestPick
    // The line right after the best pick may be appended. It must hold no digits, no noise, no
    // spec and no mode. Once cleaned it must be 2–6 chars, all Han, at most 14 chars combined with
    // the pick, and contain a category keyword.
    if (pick != null && bestIndex >= 0 && bestIndex + 1 < core.size) {
      val tailRaw = core[bestIndex + 1].trim()
      val tailLower = tailRaw.lowercase()
      val isMetadata = tailRaw.any { it in '0'..'9' || it in "" }
      if (tailRaw.isNotEmpty() && !isMetadata) {
        if (drinkNoiseKeywords.any { tailLower.contains(it) }) {
          // 下一行是噪声，不拼接
        } else if (spec(listOf(tailRaw)) != null || mode(listOf(tailRaw)) != null) {
          // 下一行是规格或取餐方式，不拼接
        } else {
          cleanDrinkLine(tailRaw, excludingCode)?.takeIf { tail ->
            tail.length in 2..6 && hanCount(tail) == tail.length && pick.length + tail.length <= 14
          }?.let { tail ->
            if (drinkCategoryKeywords.any { tail.contains(it) }) {
              // The tail is not appended again if the pick already ends with it.
              bestPick = if (pick.endsWith(tail)) pick else pick + tail
            }
          }
        }
      }
    }
    return bestPick
  }

  /** 统计 CJK 统一汉字（含扩展 A）的个数。*/
  private fun hanCount(cleaned: String): Int = cleaned.codePoints().filter { it in 0x4e00..0x9fff || it in 0x3400..0x4dbf }.count().toInt()

  /** 4 位数字里看起来像年份时不应进入码链（2015–2035）。*/
  private fun looksLikeYearFourDigit(code: String): Boolean {
    // Only exactly four ASCII digits within the PickupRules year bounds count as a year.
    if (code.length != 4 || code.any { it !in '0'..'9' }) return false
    val year = code.toIntOrNull() ?: return false
    return year in PickupRules.YEAR_FILTER_MIN..PickupRules.YEAR_FILTER_MAX
  }

  /**
   * Each regex in turn replaces its matches with a space. Whitespace is collapsed at the end.
   */
  private fun stripInterference(text: String): String {
    var out = text
    for (r in interferenceRegexes) {
      out = r.replace(out, " ")
    }
    return whitespaceRegex.split(out).filter { it.isNotEmpty() }.joinToString(" ")
  }

  private fun cleanDrinkLine(line: String, excludingCode: String?): String? {
    var cleaned = line
    for (r in cleanDrinkRemoveRegexes) {
      cleaned = r.replace(cleaned, " ")
    }
    if (!excludingCode.isNullOrEmpty()) {
      // The code is escaped and matched without regard to case, so its text is removed from the
      // drink line. The Regex is built again on each call.
      cleaned = Regex("" + Regex.escape(excludingCode) + "", RegexOption.IGNORE_CASE).replace(cleaned, " ")
    }
    cleaned =
      bracketCleanupRegex.replace(cleaned, " ")
        .let { whitespaceRegex.split(it).filter { s -> s.isNotEmpty() }.joinToString(" ") }
    return cleaned.takeIf { it.isNotEmpty() }
  }

  /** 门店名：优先显式门店字段，其次按分店形态打分取最高者。*/
  fun branchOrStoreName(texts: List<String>): String? {
    // This scans all texts, footer included, and returns the first valid explicit store.
    for (text in texts) {
      val trimmed = text.trim()
      val explicit = explicitStoreRegex.find(trimmed)?.groupValues?.get(1)
      if (explicit != null) {
        val cleaned = cleanStoreCandidate(explicit)
        if (cleaned != null && isValidStoreCandidate(cleaned)) return cleaned
      }
    }
    // Membership is by string equality, so a footer line whose text equals a core line also counts
    // as core.
    val core = coreTexts(texts).toHashSet()
    var best: String? = null
    var bestScore = Int.MIN_VALUE
    // Scoring runs over all texts. An index up to 3 adds 8 points. Lines with none of the shapes
    // are skipped, and ties keep the earlier line.
    for ((index, text) in texts.withIndex()) {
      val candidate = cleanStoreCandidate(text) ?: continue
      if (!isValidStoreCandidate(candidate)) continue
      val lower = candidate.lowercase()
      if (storeNoiseKeywords.any { lower.contains(it) }) continue

      val isDiningVenue =
        text in core && candidate.length >= 4 && diningVenueSuffixes.any { candidate.endsWith(it) || candidate.contains(it) }
      var score =
        when {
          bracketBranchRegex.containsMatchIn(candidate) -> 95
          candidate.endsWith("") -> 82
          // A dining venue must be a core line of at least 4 chars. It scores 74 at index 5 or
          // earlier and 58 after that.
          isDiningVenue -> if (index <= 5) 74 else 58
          else -> continue
        }
      if (index <= 3) score += 8
      if (best == null || score > bestScore) {
        bestScore = score
        best = candidate
      }
    }
    return best
  }

  /** 门店名未包含品牌时，前缀品牌显示名；无门店名时退回品牌显示名。*/
  fun composeStoreName(
    branchOrStore: String?,
    brand: PickupBrand?,
    brandDisplayName: String?,
  ): String? {
    // If there is no store, only a real brand's display name is returned. A store for OTHER, for
    // no brand or with no name comes back unchanged.
    val store = branchOrStore?.trim()?.takeIf { it.isNotEmpty() }
    val name = brandDisplayName?.trim()?.takeIf { it.isNotEmpty() }
    if (store == null) {
      return if (brand != null && brand != PickupBrand.OTHER && name != null) name else null
    }
    if (brand == null || brand == PickupBrand.OTHER || name == null) return store
    val lower = store.lowercase()
    // A store that already contains the display name or a brand keyword is returned as-is, which
    // avoids a doubled prefix.
    if (name.lowercase() in lower) return store
    if (brand.keywords.any { it in lower }) return store
    return name + "" + store + ""
  }

  /** 去掉门店候选行尾的噪声，结果为空时返回 null。*/
  private fun cleanStoreCandidate(text: String): String? {
    // Blank input returns null before any regex runs.
    var candidate = text.trim()
    if (candidate.isEmpty()) return null
    for (r in storeTailNoiseRegexes) {
      candidate = r.replace(candidate, "")
    }
    return candidate.trim().takeIf { it.isNotEmpty() }
  }

  /**
   * A valid candidate has 3–26 chars, at least 3 Han chars, and no price or time match.
   */
  private fun isValidStoreCandidate(candidate: String): Boolean =
    when {
      candidate.length !in 3..26 -> false
      hanCount(candidate) < 3 -> false
      storePriceOrTimeRegex.containsMatchIn(candidate) -> false
      else -> true
    }

  /**
   * height is the line box height used for the median. tokenHeight, when set, replaces it for the
   * tall test and for tie-breaks. A height of 0.0 gives no height signal.
   */
  data class Line(val text: String, val height: Double = 0.0, val tokenHeight: Double? = null)
}
