package com.dormeno.data

import java.text.Normalizer

/**
 * Normalização de busca: converte para minúsculas, remove acentos e troca qualquer sequência de
 * caracteres que não seja letra/número por um espaço. Buscar "ação" então casa com "acao"/"AÇÃO",
 * e o inverso também. Usada nos dois lados da comparação.
 */
private val NON_ALPHANUMERIC_REGEX = Regex("[^\\p{L}\\p{N}]+")
/**
 * NFD splits an accented letter into its base letter plus combining marks (\p{M}), so removing the
 * marks leaves only the base letter.
 */
private val DIACRITIC_REGEX = Regex("\\p{M}+")

/**
 * Strip marks before replacing non-alphanumerics, since marks are neither \p{L} nor \p{N} and
 * would otherwise turn into spaces inside words. Example: "  São-Paulo! " → "sao paulo". Empty
 * input gives "".
 */
fun normalizeForSearch(value: String): String =
    value.lowercase()
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(DIACRITIC_REGEX, "")
        .replace(NON_ALPHANUMERIC_REGEX, " ")
        .trim()

/**
 * Tabela estática de normalização de nomes de cidades/estados para siglas de UF (2 letras).
 * Inclui versões completas, abreviadas e apelidos (ex.: poa → RS, bh → MG).
 * Chaves já normalizadas (minúsculas, sem acentos, sem hífens).
 */
private val PLACE_TO_UF: Map<String, String> = buildMap {
    // ── Capitais e cidades (nome completo) ──
    put("rio branco", "ac")
    put("maceio", "al")
    put("macapa", "ap")
    put("manaus", "am")
    put("salvador", "ba")
    put("fortaleza", "ce")
    put("brasilia", "df")
    put("vitoria", "es")
    put("goiania", "go")
    put("sao luis", "ma")
    put("cuiaba", "mt")
    put("campo grande", "ms")
    put("belo horizonte", "mg")
    put("belem", "pa")
    put("joao pessoa", "pb")
    put("curitiba", "pr")
    put("recife", "pe")
    put("teresina", "pi")
    put("rio de janeiro", "rj")
    put("natal", "rn")
    put("porto alegre", "rs")
    put("porto velho", "ro")
    put("boa vista", "rr")
    put("florianopolis", "sc")
    put("sao paulo", "sp")
    put("aracaju", "se")
    put("palmas", "to")

    // ── Estados (nome completo) ──
    put("acre", "ac")
    put("alagoas", "al")
    put("amapa", "ap")
    put("amazonas", "am")
    put("bahia", "ba")
    put("ceara", "ce")
    put("distrito federal", "df")
    put("espirito santo", "es")
    put("goias", "go")
    put("maranhao", "ma")
    put("mato grosso", "mt")
    put("mato grosso do sul", "ms")
    put("minas gerais", "mg")
    put("para", "pa")
    put("paraiba", "pb")
    put("parana", "pr")
    put("pernambuco", "pe")
    put("piaui", "pi")
    put("rio grande do norte", "rn")
    put("rio grande do sul", "rs")
    put("rondonia", "ro")
    put("roraima", "rr")
    put("santa catarina", "sc")
    put("sergipe", "se")
    put("tocantins", "to")

    // ── Apelidos / variações comuns ──
    put("bh", "mg")
    put("minas", "mg")
    put("floripa", "sc")
    put("poa", "rs")

    // Sao Luiz = Sao Luis (MA).
    put("sao luiz", "ma")
}

/**
 * Grupos de grafias alternativas de um mesmo lugar. Quando a busca casa um nome do grupo, os
 * outros nomes do grupo também são aceitos como palavra inteira.
 */
private val PLACE_SYNONYMS: List<Set<String>> = listOf(
    setOf("florianopolis", "floripa"),
    setOf("porto alegre", "poa"),
    setOf("sao luis", "sao luiz"),
    setOf("belo horizonte", "bh"),
)

/**
 * UF de referência de nomes regionais/afiliadas frequentemente usados como nomes de canal. Entram
 * como alternativas quando a busca é a própria sigla da UF.
 */
private val REGIONAL_NAME_TO_UF: Map<String, String> = mapOf(
    "campinas" to "sp", "sao carlos" to "sp", "ribeirao preto" to "sp",
    "mogi das cruzes" to "sp", "presidente prudente" to "sp", "bauru" to "sp",
    "itapetininga" to "sp", "sao jose do rio preto" to "sp", "rio preto" to "sp",
    "sorocaba" to "sp", "santos" to "sp", "sao jose dos campos" to "sp",
    "s j campos" to "sp", "taubate" to "sp", "franca" to "sp",
    "eptv" to "sp", "vanguarda" to "sp", "thathi" to "sp", "paulista" to "sp",
    "uberlandia" to "mg", "uberaba" to "mg", "juiz de fora" to "mg",
    "araxa" to "mg", "varginha" to "mg", "alterosa" to "mg",
    "integracao" to "mg",
    "londrina" to "pr", "maringa" to "pr", "cascavel" to "pr",
    "foz do iguacu" to "pr", "paranavai" to "pr", "ponta grossa" to "pr",
    "rpc" to "pr", "ric" to "pr", "rede massa" to "pr",
    "blumenau" to "sc", "chapeco" to "sc", "criciuma" to "sc",
    "joinville" to "sc", "itajai" to "sc", "nsc" to "sc", "ndtv" to "sc",
    "caxias do sul" to "rs", "cruz alta" to "rs", "passo fundo" to "rs",
    "pelotas" to "rs", "santa maria" to "rs", "uruguaiana" to "rs",
    "rbs" to "rs", "pampa" to "rs",
    "anapolis" to "go", "rio verde" to "go", "anhanguera" to "go",
    "serra dourada" to "go",
    "campos dos goytacazes" to "rj", "grande rio" to "rj", "rio sul" to "rj",
    "itabuna" to "ba", "feira de santana" to "ba", "aratu" to "ba",
    "itapoan" to "ba", "subae" to "ba", "cabralia" to "ba",
    "cariri" to "ce", "verdes mares" to "ce", "jangadeiro" to "ce",
    "caruaru" to "pe", "asa branca" to "pe",
    "cabo branco" to "pb", "tambau" to "pb",
    "mirante" to "ma",
    "cidade verde" to "pi", "ponta negra" to "rn", "pajucara" to "al",
    "atalaia" to "se", "liberal" to "pa", "tapajos" to "pa", "santarem" to "pa",
    "centro america" to "mt", "morena" to "ms",
)

/** Map de UF → lista de nomes de lugares e regionais daquela UF (para expansão reversa). */
private val UF_TO_PLACES: Map<String, List<String>> = buildMap<String, MutableList<String>> {
    // Each UF collects capitals, state names, nicknames and regional names. "sp" starts with "sao
    // paulo", then "campinas" and the other regional names in map order.
    for ((name, uf) in PLACE_TO_UF + REGIONAL_NAME_TO_UF) {
        getOrPut(uf) { mutableListOf() }.add(name)
    }
}

/** Lista de nomes normalizados de cidades/estados ordenada por palavras DECRESCENTES,
 *  para match guloso (greedy) — tenta nomes maiores primeiro. */
private val PLACES_BY_WORD_COUNT: List<List<String>> =
    PLACE_TO_UF.keys.map { it.split(" ") }.sortedByDescending { it.size }

/** Devolve os sinônimos de um nome de lugar segundo PLACE_SYNONYMS, sem incluir o próprio
 *  [place]. Vazio quando o lugar não tem sinônimos. */
private fun synonymsOf(place: String): List<String> =
    PLACE_SYNONYMS.firstOrNull { it.contains(place) }?.minus(place).orEmpty().toList()

/**
 * Divide a [query] normalizada em palavras; cada palavra vira um grupo sem alternativas.
 */
fun searchTermGroups(query: String): List<SearchTermGroup> {
    // Splitting "" yields [""], so the filter makes an empty or all-punctuation query return no
    // groups.
    val words = normalizeForSearch(query).split(" ").filter { it.isNotBlank() }
    return words.map { word -> SearchTermGroup(word) }
}

/**
 * Divide a [query] em grupos AND de termos para busca de canais. Nomes de cidade/estado conhecidos
 * viram um único grupo que aceita também a sigla da UF e os sinônimos do lugar; siglas de UF aceitam
 * os nomes de lugar daquele estado.
 */
fun channelSearchTermGroups(query: String): List<SearchTermGroup> {
    val words = normalizeForSearch(query).split(" ").filter { it.isNotBlank() }

    val groups = mutableListOf<SearchTermGroup>()
    var i = 0

    // i always advances by at least one, so the loop ends.
    while (i < words.size) {
        // Tenta casar o maior nome de cidade/estado (PLACE_TO_UF) a partir da posição atual.
        val match = PLACES_BY_WORD_COUNT.firstOrNull { candidate ->
            candidate.size + i <= words.size &&
                words.subList(i, i + candidate.size) == candidate
        }

        // The list is sorted longest first, so "mato grosso do sul" wins over "mato grosso" for
        // the same words.
        if (match != null) {
            val placeName = match.joinToString(" ")
            // getValue cannot miss here, because placeName is a PLACE_TO_UF key split and rejoined
            // on single spaces.
            val uf = PLACE_TO_UF.getValue(placeName)
            // Example: "porto alegre" → text "porto alegre", alternatives ["rs", "poa"].
            groups += SearchTermGroup(
                text = placeName,
                wholeWordAlternatives = listOf(uf) + synonymsOf(placeName),
            )
            i += match.size
        } else {
            // For example, "sp" accepts every SP place and regional name as a whole word. Any
            // other word gets no alternatives.
            val word = words[i]
            // Palavra solta; se for uma sigla de UF, aceita os nomes de lugar daquele estado.
            groups += SearchTermGroup(
                text = word,
                wholeWordAlternatives = UF_TO_PLACES[word] ?: emptyList(),
            )
            i += 1
        }
    }

    return groups
}

/**
 * text matches any substring, so "rio" also hits "riozinho". Alternatives are space-padded, so
 * they match only whole words or word sequences, including at the start or end of the title. This
 * assumes the title went through normalizeForSearch.
 */
fun SearchTermGroup.matches(normalizedTitle: String): Boolean =
    normalizedTitle.contains(text) ||
        wholeWordAlternatives.any { alternative ->
            " ${normalizedTitle} ".contains(" $alternative ")
        }

/**
 * Transforma um termo de busca GLOB em um termo que ignora acentos: cada letra base (a, c, e, i,
 * o, u, n) vira uma classe de caracteres com suas variantes acentuadas; os demais caracteres
 * ficam como estão.
 */
fun accentInsensitiveGlobTerm(term: String): String =
    buildString(term.length) {
        // Only lowercase base letters expand. Uppercase letters and GLOB wildcards are copied as
        // is. Example: "cao" → "[cç][aàáâãäå][oòóôõö]".
        for (ch in term) {
            append(
                when (ch) {
                    'a' -> "[aàáâãäå]"
                    'c' -> "[cç]"
                    'e' -> "[eèéêë]"
                    'i' -> "[iìíîï]"
                    'u' -> "[uùúûü]"
                    'n' -> "[nñ]"
                    'o' -> "[oòóôõö]"
                    else -> ch.toString()
                },
            )
        }
    }
