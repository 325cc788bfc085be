/*
 * Robolectric tests of the OPS tab (index 0). They check live cell telemetry rendered from a
 * shadow TelephonyManager, and a logged RAT change. They also check the Shizuku request button
 * binding the privileged service, and that the chosen SIM slot routes a network preset to that
 * slot only.
 */
package com.dradatro.netops

import android.content.Context
import android.telephony.TelephonyManager
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder

@RunWith(RobolectricTestRunner::class)
class OpsTest {
    @Before fun reset() = Phone.reset()

    @Test
    fun `live telemetry shows the serving cell and a RAT change is logged`() {
        val tm = shadowOf(Phone.app.getSystemService(TelephonyManager::class.java))
        // The SIM operator matches the cell's MCC and MNC, so both sides of the PLMN line read
        // 310-260.
        tm.setSimOperator("310260")
        // One registered LTE cell. EARFCN 1800 lies in LTE band 3, which the tab shows as B3.
        tm.setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setEarfcn(1800).setCi(4242).setPci(7).setTac(99)
                .setMcc("310").setMnc("260").build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-11).setRssnr(12).setCqi(9).build())
            .build()))
        val ops = Phone.tab(Phone.start(), 0)
        // Polls because the tab refreshes on its own thread.
        Phone.waitFor { Phone.text(ops, R.id.tvOps).contains("4G LTE on B3") }
        val text = Phone.text(ops, R.id.tvOps)
        // The labels are padded to a fixed width, and the text must match exactly.
        assertTrue(text, text.contains("GRADE      : GOOD") && text.contains("RSRP       : -95 dBm") &&
            text.contains("CQI        : 9/15") && text.contains("CELL ID    : 4242   PCI 7   TAC 99") &&
            text.contains("PLMN NOW   : 310-260   SIM 310-260"))

        // No cell info plus an HSDPA data type makes a refresh fall back to the data network type,
        // giving 3G WCDMA.
        tm.setAllCellInfo(emptyList())
        tm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_HSDPA)
        Phone.click(ops, R.id.btnOpsRefresh)
        Phone.waitFor { Telemetry.fullLog().contains("[OPS] Serving cell: 3G WCDMA") }
    }

    @Test
    fun `the request button asks Shizuku, which then binds the privileged service`() {
        // Without permission no service is bound, so the null check below is meaningful.
        val ops = Phone.tab(Phone.start(granted = false), 0)
        assertEquals(null, ShizukuManager.service)
        Phone.click(ops, R.id.btnOpsRequestShizuku)
        Phone.waitFor { ShizukuManager.service is NetOpsServiceImpl }
        assertTrue(Telemetry.fullLog().contains("Shizuku permission granted."))
    }

    @Test
    fun `the chosen SIM slot is kept and painted, and a preset goes to that slot after APPLY`() {
        val ops = Phone.tab(Phone.start(), 0)
        Phone.click(ops, R.id.btnSlot0)
        // The preference is written on the tap. The default of 1 means that reading 0 proves the
        // write happened.
        assertEquals(0, Phone.app.getSharedPreferences("netops", Context.MODE_PRIVATE).getInt("slot", 1))
        // ● marks the chosen slot and ○ the other.
        assertTrue(ops.findViewById<Button>(R.id.btnSlot0).text.startsWith("●"))
        assertTrue(ops.findViewById<Button>(R.id.btnSlot1).text.startsWith("○"))

        Phone.click(ops, R.id.btnPresetNrLte)
        Phone.answer()
        Phone.waitFor { Telemetry.fullLog().contains("Preset requested on slot 0: 5G + 4G (NR + LTE)") }
        // The preset reaches only slot 0, and allowed/1 is never created.
        assertEquals("11000001000000000000", Phone.file("allowed/0").readText().trim())
        assertEquals("33", Phone.setting("global", "preferred_network_mode"))
        assertTrue(!Phone.file("allowed/1").exists())
    }
}
