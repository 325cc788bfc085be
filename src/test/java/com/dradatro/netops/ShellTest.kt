/*
 * Exercises the shell tab (index 3). Typed commands and macro buttons run through the shell
 * service and write "$ command", the exit code and the output into tvShellOutput. The live radio
 * log button toggles a refreshing task on the main looper. The last test counts that task in the
 * looper's queue dump, so repeated toggling must leave exactly one pending refresh.
 */
package com.dradatro.netops

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Before fun reset() = Phone.reset()

    private fun output(shell: android.view.View) = Phone.text(shell, R.id.tvShellOutput)

    @Test
    fun `a typed command runs through the service and a blank one runs nothing`() {
        val shell = Phone.tab(Phone.start(), 3)
        // Whitespace-only input counts as blank: nothing runs and the output stays empty.
        shell.findViewById<EditText>(R.id.etShellInput).setText("   ")
        Phone.click(shell, R.id.btnShellRun)
        assertEquals("", output(shell))

        shell.findViewById<EditText>(R.id.etShellInput).setText("echo hi; exit 3")
        Phone.click(shell, R.id.btnShellRun)
        Phone.waitFor { output(shell).contains("Exit:") }
        // The exit code comes before the output: "echo hi; exit 3" gives "Exit: 3" and then "hi".
        assertEquals("\n$ echo hi; exit 3\nExit: 3\nhi\n", output(shell))
        Phone.click(shell, R.id.btnShellClear)
        assertEquals("", output(shell))
    }

    @Test
    fun `a macro fills the input and runs it`() {
        Phone.file("settings/global/preferred_network_mode").writeText("33")
        val shell = Phone.tab(Phone.start(), 3)
        Phone.click(shell, R.id.btnQuickMode)
        Phone.waitFor { output(shell).contains("Exit: 0") }
        // The macro runs "settings get global preferred_network_mode" and must print the seeded
        // 33.
        assertTrue(output(shell), output(shell).endsWith("settings get global preferred_network_mode\nExit: 0\n33\n"))
    }

    @Test
    fun `the live radio log shows the radio buffer until it is switched off`() {
        Phone.file("radio.log").writeText("12-17 06:00:00.000 D/RILJ: svc data enable\n")
        val shell = Phone.tab(Phone.start(), 3)
        val live = shell.findViewById<Button>(R.id.btnLiveRadio)
        Phone.click(shell, R.id.btnLiveRadio)
        Phone.waitFor { output(shell).contains("D/RILJ: svc data enable") }
        assertEquals("■ STOP LIVE RADIO LOG", live.text.toString())
        Phone.click(shell, R.id.btnLiveRadio)
        assertEquals("▶ LIVE RADIO LOG", live.text.toString())
        // Stopping appends a closing marker instead of clearing the output.
        assertTrue(output(shell).endsWith("── live radio log stream OFF ──"))
    }

    @Test
    fun `switching the live radio log off and on again leaves one refresh loop`() {
        val shell = Phone.tab(Phone.start(), 3)
        // Three clicks leave the log switched on.
        repeat(3) { Phone.click(shell, R.id.btnLiveRadio) }
        val queue = StringBuilder()
        Looper.getMainLooper().dump({ queue.appendLine(it) }, "")
        // Counts liveRunner in the dump of pending main-looper messages; one match means the off
        // click removed the earlier posting.
        assertEquals(queue.toString(), 1, Regex("liveRunner").findAll(queue).count())
    }
}
