/*
 * Assigns a category id to each receipt line by folding its name with key and trying, in order,
 * the user rules, the fuel flag, the built-in German keyword patterns and finally "other". Rule
 * names and line names both go through key, so the two sides are compared in the same folded form.
 */
package de.lorsadex.app.domain

import java.text.Normalizer
import java.util.Locale

object Categorization {
    /**
     * The patterns are written without umlauts because key strips diacritics (for example "Heizöl"
     * becomes "heizol"). The \b wrapper matches whole words only. The list order decides ties,
     * because apply takes the first pattern that matches.
     */
    private val keywords = listOf(
        "heating_oil" to """heiz(?:ol|oel)""",
        "electricity" to """(?:strom|stromkosten|stromlieferung|stromabschlag|elektrizitat)""",
        "gas" to """(?:erdgas|flussiggas|propangas|butangas|gas|gaskosten|gaslieferung|gasabschlag)""",
        "cleaning" to """(?:(?:fein|voll|color)?waschmittel|spulmittel|spulmaschinentabs|spultabs|weichspuler|allzweckreiniger|glasreiniger|badreiniger|wc reiniger|reinigungsmittel|putzmittel|toilettenpapier|kuchenrolle)""",
        "stationery" to """(?:schreibwaren|kugelschreiber|bleistift|buntstifte?|filzstifte?|kopierpapier|druckerpapier|briefumschlage?|briefumschlaege?|notiz(?:block|buch)|schulheft|schreibheft|radiergummi|textmarker)""",
        "food" to """(?:milch|haferdrink|sojadrink|brot|brotchen|broetchen|franzbrotchen|franzbroetchen|croissant|eier|ei|butter|margarine|joghurt|jogurt|quark|quarkballchen|quarkbaellchen|kase|kaese|frischkase|frischkaese|mozzarella|mehl|zucker|salz|nudeln|pasta|reis|kartoffeln|speiskartoffeln|apfel|aepfel|bananen?|tomaten|cherrydatteltomaten|heidelbeeren|erdbeeren|kohlrabi|karotten|gurken?|salat|fleisch|brustfilet|putenbrustfilet|hahnchen|haehnchen|wurst|schinken|fisch|lachs|thunfisch|leinol|leinoel|olivenol|olivenoel|kaffee|kaffeegetrank|kaffeegetraenk|tee|wasser|mineralwasser|saft|bier|wein|schokolade|kekse|saltletts|chips)""",
        "house" to """(?:blumenerde?|luftsprudler|armatur|schrauben?|dubel|duebel|werkzeug|gluhbirne|gluehbirne|leuchtmittel|pflanzerde|siedlungsabfalle|siedlungsabfaelle)"""
    ).map { (id, pattern) -> id to Regex("""\b(?:$pattern)\b""") }

    /**
     * NFKD splits each umlaut into a base letter plus a combining mark, and the marks are then
     * dropped. After that the text is lowercased, ß becomes ss, and each run of non-letter,
     * non-digit characters becomes one space. For example "Wäsche-Mittel 1,5L" becomes "wasche
     * mittel 1 5l".
     */
    fun key(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFKD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .replace("ß", "ss")
            .replace(Regex("""[^\p{L}\p{N}]+"""), " ")
            .trim()

    fun apply(
        receipt: Receipt,
        rules: Map<String, String> = emptyMap(),
        categories: List<Category> = CategoryDefaults.all,
        preserveExisting: Boolean = true
    ): Receipt {
        val categoryIds = categories.map { it.id }.toSet()
        // A rule is dropped if its name folds to blank or its target id is not among the given
        // categories. If two names fold to the same key, toMap keeps the later one.
        val normalizedRules = rules.mapNotNull { (name, id) -> key(name).takeIf { it.isNotBlank() && id in categoryIds }?.let { it to id } }.toMap()
        // With preserveExisting, a line that already has a known category id is returned
        // unchanged. Null or unknown ids are recomputed.
        return receipt.copy(lines = receipt.lines.map { line ->
            if (preserveExisting && line.categoryId in categoryIds) return@map line
            val normalized = key(line.name)
            val category = normalizedRules[normalized]
                ?: (if (line.isFuel && "fuel" in categoryIds) "fuel" else null)
                ?: keywords.firstOrNull { (id, regex) -> id in categoryIds && regex.containsMatchIn(normalized) }?.first
                ?: ("other".takeIf { it in categoryIds })
            // The category is null when nothing matches and the given categories have no "other".
            line.copy(categoryId = category)
        })
    }
}
