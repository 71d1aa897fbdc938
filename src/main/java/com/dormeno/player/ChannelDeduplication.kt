package com.dormeno.player

import com.dormeno.parser.Channel
import java.text.Normalizer

/**
 * Strips combining marks left after NFD decomposition, so "São" compares as "SAO".
 */
private val DEDUPE_DIACRITICS_REGEX = Regex("\\p{M}")
/**
 * Word boundaries keep tokens inside longer words from matching. "HDTV" keeps its "HD" because no
 * boundary follows it. H.264 and H265 variants also count as quality tags.
 */
private val QUALITY_TOKEN_REGEX = Regex("\\b(FULL\\s*HD|FHD|UHD|4K|8K|HD|SD|HQ|H\\.?\\s?26[45])\\b")
/**
 * Any run of characters other than A-Z, 0-9 and "+" becomes one space. For example, "GLOBO - HD"
 * normalizes to "GLOBO".
 */
private val NON_KEY_CHARS_REGEX = Regex("[^A-Z0-9+]+")
private val HD_TOKEN_REGEX = Regex("\\bHD\\b")
private val FULL_HD_TOKEN_REGEX = Regex("\\bFULL\\s*HD\\b|\\bFHD\\b")
private val ULTRA_HD_TOKEN_REGEX = Regex("\\b4K\\b|\\bUHD\\b|\\b8K\\b")
private val SD_TOKEN_REGEX = Regex("\\bSD\\b")

private fun stripDiacriticsUpper(raw: String): String =
    Normalizer.normalize(raw, Normalizer.Form.NFD)
        .replace(DEDUPE_DIACRITICS_REGEX, "")
        .uppercase()

/**
 * Chave canônica de identidade de um canal — agrupa variações de qualidade do mesmo canal
 * (ex.: "GLOBO HD", "GLOBO FHD" e "GLOBO SD" compartilham a chave "GLOBO").
 */
fun normalizeChannelIdentity(name: String): String =
    stripDiacriticsUpper(name)
        .replace(QUALITY_TOKEN_REGEX, " ")
        .replace(NON_KEY_CHARS_REGEX, " ")
        .trim()

/**
 * Maior valor = melhor prioridade. Quando há duas variações do mesmo canal (mesma chave
 * canônica), o maior rank é mantido — decidido uma vez na lista inteira, não por categoria.
 */
fun channelQualityRank(name: String): Int {
    val s = stripDiacriticsUpper(name)
    return when {
        // Branches are tested top to bottom, and the first token found sets the rank.
        // FULL HD is tested before HD, whose token it also holds.
        FULL_HD_TOKEN_REGEX.containsMatchIn(s) -> 3
        HD_TOKEN_REGEX.containsMatchIn(s) -> 4
        ULTRA_HD_TOKEN_REGEX.containsMatchIn(s) -> 2
        SD_TOKEN_REGEX.containsMatchIn(s) -> 0
        else -> 1
    }
}

/**
 * Remove variações de qualidade do mesmo canal (mesma chave canônica), mantendo a melhor
 * disponível por chave (HD > FULL HD > UHD/4K > Sem tag > SD). A decisão é tomada uma vez
 * sobre a lista inteira — nunca em partições por categoria.
 *
 * O canal com [protectedUrl] (o que está tocando agora) sobrevive mesmo se perder a
 * dedupe.
 */
fun dedupeChannelsByQuality(channels: List<Channel>, protectedUrl: String? = null): List<Channel> {
    // Lists of zero or one channel come back as the same instance.
    if (channels.size <= 1) return channels
    val bestPerKey = HashMap<String, Channel>(channels.size)
    for (channel in channels) {
        // A name made only of quality tags or symbols normalizes to blank. Falling back to the URL
        // keeps such channels from collapsing into one shared "" key.
        val key = normalizeChannelIdentity(channel.name).ifBlank { channel.url }
        val current = bestPerKey[key]
        // The strict ">" means a tie keeps the earliest channel in list order.
        if (current == null || channelQualityRank(channel.name) > channelQualityRank(current.name)) {
            bestPerKey[key] = channel
        }
    }
    // Kept channels are matched by URL, so every entry sharing a kept URL also survives. The
    // result keeps the input order.
    val keepUrls = bestPerKey.values.mapTo(HashSet<String>(bestPerKey.size)) { it.url }
    return channels.filter { it.url in keepUrls || it.url == protectedUrl }
}

// --- Afiliadas regionais de rede de TV (Globo, Record, SBT, Band) ---------------------------
//
// As listas IPTV brasileiras trazem, para uma rede de TV, uma entrada para cada afiliada
// regional ("GLOBO BA", "GLOBO RS", "SBT CEARA", ...). Ao encontrar mais de uma afiliada da
// mesma rede, a app prefere a de São Paulo. Quando nenhuma é de São Paulo, mantém a primeira
// afiliada em ordem de lista.

/** Redes de TV com afiliadas regionais/estaduais — a cidade importa aqui, a rede toda não. */
private val REGIONAL_SP_ONLY_NETWORKS = setOf("GLOBO", "RECORD", "SBT", "BAND")

/**
 * Aliases de marca que a app trata como a mesma rede (ex.: "RECORDTV" é tratada como
 * "RECORD").
 */
private val NETWORK_ALIASES = mapOf("RECORDTV" to "RECORD")

/** Siglas das 27 UFs do Brasil, em maiúsculas, como aparecem sem acento nos nomes de canal. */
private val BRAZIL_UF_CODES = setOf(
    "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS", "MG", "PA", "PB",
    "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO"
)

/**
 * Capitais e regiões frequentes em sufixos de nome de canal → sigla da UF correspondente.
 * Nomes de UF (ex.: "BAHIA") entram junto com as capitais — "GLOBO BAHIA" e "GLOBO BA" devem
 * ser tratados igual, e "GLOBO MINAS"/"GLOBO BH" são duas grafias do mesmo estado.
 */
private val CITY_TO_UF = mapOf(
    "SAO PAULO" to "SP", "SAOPAULO" to "SP", "GRANDE SAO PAULO" to "SP",
    "RIO DE JANEIRO" to "RJ", "RIO" to "RJ",
    "BELO HORIZONTE" to "MG", "BH" to "MG", "MINAS" to "MG",
    "PORTO ALEGRE" to "RS",
    "SALVADOR" to "BA",
    "CURITIBA" to "PR",
    "RECIFE" to "PE",
    "FORTALEZA" to "CE",
    "BRASILIA" to "DF",
    "GOIANIA" to "GO",
    "ACRE" to "AC", "ALAGOAS" to "AL", "AMAPA" to "AP", "AMAZONAS" to "AM",
    "BAHIA" to "BA", "CEARA" to "CE", "DISTRITO FEDERAL" to "DF",
    "ESPIRITO SANTO" to "ES", "GOIAS" to "GO", "MARANHAO" to "MA",
    "MATO GROSSO DO SUL" to "MS", "MATO GROSSO" to "MT", "MINAS GERAIS" to "MG",
    "PARA" to "PA", "PARAIBA" to "PB", "PARANA" to "PR", "PERNAMBUCO" to "PE",
    "PIAUI" to "PI", "RIO GRANDE DO NORTE" to "RN", "RIO GRANDE DO SUL" to "RS",
    "RONDONIA" to "RO", "RORAIMA" to "RR", "SANTA CATARINA" to "SC",
    "SERGIPE" to "SE", "TOCANTINS" to "TO"
)

/** Entradas da tabela ordenadas da mais longa para a mais curta, para o match mais específico vencer. */
private val CITY_TO_UF_BY_LENGTH = CITY_TO_UF.entries.sortedByDescending { it.key.split(" ").size }

/**
 * Palavras que, presentes como PRIMEIRA palavra depois do nome da rede, indicam um programa
 * de alcance nacional (não uma afiliada regional) — ex.: "GLOBO NEWS", "GLOBO ESPORTE".
 * Essas entradas não devem entrar no agrupamento por afiliada regional.
 */
private val NON_REGIONAL_FIRST_SUFFIX_WORDS = setOf("NEWS", "SPORTS", "NOTICIAS", "ESPORTE", "ESPORTES")

private fun canonicalNetwork(rawNetwork: String): String? {
    // The alias is resolved before the membership test, so "RECORDTV" qualifies as "RECORD".
    val network = NETWORK_ALIASES[rawNetwork] ?: rawNetwork
    return if (network in REGIONAL_SP_ONLY_NETWORKS) network else null
}

/**
 * Identifica a UF de um sufixo de nome de canal (tudo depois do nome da rede), por sigla,
 * nome de estado ou capital conhecida. Reconhece tanto "BA" quanto "BAHIA" quanto "BAHIA FM".
 */
private fun resolveUf(suffixWords: List<String>): String? {
    if (suffixWords.isEmpty()) return null
    // Keys are sorted by word count, with equal counts in map order. This makes "RIO GRANDE DO
    // SUL" resolve to RS before "RIO" could claim RJ.
    for ((key, uf) in CITY_TO_UF_BY_LENGTH) {
        val keyWords = key.split(" ")
        val startsWith = suffixWords.size >= keyWords.size &&
                suffixWords.subList(0, keyWords.size) == keyWords
        val endsWith = suffixWords.size >= keyWords.size &&
                suffixWords.takeLast(keyWords.size) == keyWords
        // A key may sit at either end of the suffix. "BAHIA FM" matches at the start and "LOCUS
        // BAHIA" at the end.
        if (startsWith || endsWith) return uf
    }
    // Sigla crua ("GLOBO BA" / "GLOBO LOCUS RJ") — primeira ou última palavra do sufixo.
    if (suffixWords[0] in BRAZIL_UF_CODES) return suffixWords[0]
    if (suffixWords.last() in BRAZIL_UF_CODES) return suffixWords.last()
    return null
}

/**
 * Rede de afiliada regional reconhecida em [channel] (ex.: "GLOBO", "RECORD", "SBT", "BAND"),
 * ou null se não for uma destas redes, for um programa nacional (ver
 * [NON_REGIONAL_FIRST_SUFFIX_WORDS]) ou não tiver conteúdo após o nome da rede.
 */
fun regionalNetworkOf(channel: Channel): String? {
    // Splitting an empty normalized name yields [""], which the filter turns into an empty list.
    val words = normalizeChannelIdentity(channel.name).split(" ").filter { it.isNotBlank() }
    if (words.isEmpty()) return null
    val network = canonicalNetwork(words[0]) ?: return null
    val suffix = words.drop(1)
    // A bare network name such as "GLOBO" is not grouped, so it is always kept.
    if (suffix.isEmpty()) return null
    if (suffix[0] in NON_REGIONAL_FIRST_SUFFIX_WORDS) return null
    return network
}

/** Indica se [channel] é de São Paulo — identificado só pelo sufixo regional do nome. */
fun isSaoPauloAffiliate(channel: Channel): Boolean {
    val words = normalizeChannelIdentity(channel.name).split(" ").filter { it.isNotBlank() }
    // Only the network word plus at least one suffix word can carry a UF. The network itself is
    // not checked here.
    if (words.size < 2) return false
    return resolveUf(words.drop(1)) == "SP"
}

/**
 * Preferência explícita por afiliada de São Paulo entre canais da mesma rede regional
 * (ver [REGIONAL_SP_ONLY_NETWORKS]). Escolhe um único representante por rede — o de S. Paulo
 * quando existir um disponível, senão o primeiro em ordem de lista. Canais que não são
 * de uma rede regional são sempre mantidos inalterados.
 *
 * A afiliada atualmente tocando ([protectedUrl]) é sempre preservada — mesmo que não seja de S.
 * Paulo e já exista um candidato paulistano.
 */
fun applySaoPauloAffiliatePreference(
    channels: List<Channel>,
    protectedUrl: String? = null
): List<Channel> {
    if (channels.size <= 1) return channels
    val networkByUrl = HashMap<String, String>(channels.size)
    val representativeByNetwork = HashMap<String, Channel>()
    val representativeIsSaoPauloByNetwork = HashMap<String, Boolean>()
    for (channel in channels) {
        // Channels that are not regional affiliates get no entry in networkByUrl.
        val network = regionalNetworkOf(channel) ?: continue
        networkByUrl[channel.url] = network
        val isSaoPaulo = isSaoPauloAffiliate(channel)
        // A network with no representative yet counts as non-São Paulo.
        val currentIsSaoPaulo = representativeIsSaoPauloByNetwork[network] ?: false
        // Substitui o representante apenas por um de São Paulo — nunca por outro não
        // paulistano, e nunca um paulistano por outro paulistano.
        if (representativeByNetwork.containsKey(network) &&
            (!isSaoPaulo || currentIsSaoPaulo)) continue
        // The first affiliate of a network becomes its representative. Only the first São Paulo
        // affiliate seen later replaces it.
        representativeByNetwork[network] = channel
        representativeIsSaoPauloByNetwork[network] = isSaoPaulo
    }
    // A URL missing from networkByUrl means a non-regional channel, which passes unchanged.
    return channels.filter { channel ->
        val network = networkByUrl[channel.url] ?: return@filter true
        val representative = representativeByNetwork[network]
        // The comparison is by URL, so duplicates of the representative's URL are kept too.
        representative?.url == channel.url || channel.url == protectedUrl
    }
}
