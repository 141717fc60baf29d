package org.garvitec.protocol

/** Where a session total came from: the pad's own counter, integrated from speed, or estimated from the profile. */
enum class Source { PAD, INTEGRATED, ESTIMATED }
