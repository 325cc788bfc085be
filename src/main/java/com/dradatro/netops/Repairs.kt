package com.dradatro.netops

// Splits a leading "Exit: N" line off the output: returns (N, rest); (0, output) if there is none.
fun splitExit(raw: String): Pair<Int, String> {
    val s = raw.trim()
    val m = Regex("^Exit: (-?\\d+)\\n?").find(s)
    // "Exit: 2\nok" gives (2, "ok"); an unparseable number gives 0.
    return if (m == null) 0 to s else (m.groupValues[1].toIntOrNull() ?: 0) to s.substring(m.range.last + 1).trim()
}
