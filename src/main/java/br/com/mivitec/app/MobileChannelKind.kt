package br.com.mivitec.app

/** Kind of mobile streaming channel. */
internal enum class MobileChannelKind { RADIO, TELEVISION }
