/*
 * Unit tests for the render rules: active-hours windows, the chassis view model for each render
 * state, the draw ops emitted by three painters, and chassis size fallback. Painter tests copy one
 * base OK snapshot with new series, cells or flows and inspect the Fill, Stroke and Polyline ops;
 * an empty snapshot must produce no ops.
 */
package com.valrelin.homewidgets.render

import com.valrelin.homewidgets.data.*
import com.valrelin.homewidgets.data.WidgetRenderState.*
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.*
import org.junit.Test

class ChassisRulesTest {
    private val ctx = PlotContext(200, 100, "4x2")

    /**
     * Base snapshot: OK state, one KPI "R$ 10", asOf 14:05 UTC.
     */
    private val snap = WidgetSnapshot("w", "k", "Vendas", "4x2", OK, emptyMap(), emptyMap(), emptyMap(),
        mapOf("subtitle" to " "), emptyMap(), emptyMap(), emptyMap(), listOf(WidgetKpi("value", 10.0, "R$ 10")), emptyList(),
        emptyList(), emptyList(), Instant.parse("2024-03-14T14:05:00Z"), ResolvedTap("", emptyMap()), null, null)

    @Test
    fun activeHoursWindows() {
        // Days use ISO numbering, 1 for Monday: March 2024 has the 11th on a Monday and the 15th
        // on a Friday.
        fun active(from: String, to: String, days: List<Int>?, day: Int, hh: Int, mm: Int = 0) =
            ActiveHoursGate.isActive(WidgetActiveHours(from, to, days), LocalDateTime.of(2024, 3, day, hh, mm)) // 15th = Friday
        // Start is inclusive and end exclusive: 8:59 is off, 9:00 and 16:59 are on, 17:00 is off.
        val nineToFive = listOf(8 to 59, 9 to 0, 16 to 59, 17 to 0).map { (h, m) -> active("9:00", "17:00", null, 15, h, m) }
        assertEquals(listOf(false, true, true, false), nineToFive)
        // 22:00–06:00 on Fridays: the small hours belong to the day before.
        val fridayNight = listOf(15 to 23, 16 to 3, 15 to 3, 16 to 23, 15 to 12).map { (d, h) -> active("22:00", "06:00", listOf(5), d, h) }
        assertEquals(listOf(true, true, false, false, false), fridayNight)
        // Active even though Friday is not in the day list.
        assertTrue(active("08:00", "08:00", listOf(1), 15, 3)) // zero-length
        // Day list also ignored.
        assertTrue(active("25:00", "06:00", listOf(1), 15, 12)) // malformed bounds fail open
        assertTrue(active("08:00", "xx", null, 15, 3))
        assertEquals(listOf(true, false), listOf(11, 12).map { active("09:00", "17:00", listOf(1), it, 10) })
        assertTrue(active("09:00", "17:00", listOf(9), 12, 10)) // only invalid days ⇒ every day
    }

    @Test
    fun chassisViewPerState() {
        val zone = ZoneOffset.ofHours(-3)
        // Reduces the view to status line, refresh button, hidden numbers, KPI texts and update
        // tile, in zone UTC-3.
        fun view(s: WidgetSnapshot, last: Instant? = null, painter: Boolean = true) = ChassisViewModel.of(s, zone, last, painter)
            .let { listOf(it.statusLine, it.showRefresh, it.numbersHidden, it.kpis.map { k -> k.text }, it.updateTile) }
        assertEquals(listOf(null, false, false, listOf("R$ 10"), null), view(snap))
        // STALE shows asOf 14:05 UTC as 11:05 local, with a refresh button.
        assertEquals(listOf("Atualizado 11:05", true, false, listOf("R$ 10"), null), view(snap.copy(state = STALE)))
        val err = snap.copy(state = ERROR)
        // ERROR with a last-good time of 13:00 UTC shows "desde 10:00" and hides the numbers.
        assertEquals(listOf("Sem conexão desde 10:00", true, true, emptyList<String>(), null), view(err, Instant.parse("2024-03-14T13:00:00Z"), false))
        assertEquals("Sem conexão", view(err)[0])
        assertEquals(listOf(null, false, true, emptyList<String>(), "Baixe"), view(snap.copy(state = UPDATE_APP, updateMessage = "Baixe")))
        // With no painter, even an OK snapshot shows the default update message.
        assertEquals(ChassisViewModel.DEFAULT_UPDATE_MESSAGE, view(snap, painter = false)[4])
    }

    @Test
    fun kpiSeriesNegativeBarHangsBelowBaseline() {
        val pts = listOf(4.0, -2.0).map { WidgetSeriesPoint("d", "", it, "", null) }
        val ops = KpiSeriesPainter().paint(snap.copy(series = pts), ctx).ops
        // The first op is the baseline stroke.
        val base = (ops[0] as DrawOp.Stroke).y0
        val (up, down) = ops.filterIsInstance<DrawOp.Fill>().map { it.rect }
        assertTrue(up.top < base && up.bottom == base && down.top == base && down.bottom > base)
        // Values 4 and -2 give an up bar twice as tall as the down bar.
        assertEquals(2 * down.height, up.height, 0.01f)
        assertTrue(KpiSeriesPainter().paint(snap, ctx).ops.isEmpty())
    }

    @Test
    fun matrixHottestCellTakesEmphasis() {
        val accent = 0xFF0000FF.toInt(); val emphasis = 0xFFFF0000.toInt()
        val cells = listOf(WidgetMatrixCell("a", "r", 1.0, "1", null), WidgetMatrixCell("b", "r", 5.0, "5", null))
        val ops = Matrix2dPainter().paint(snap.copy(cells = cells, colorInts = mapOf("accent" to accent, "emphasis" to emphasis)), ctx).ops
        // The cooler cell is an accent wash scaled by value/max; the hottest takes the emphasis colour.
        assertEquals(listOf(PlotPalette.withAlpha(accent, 79), emphasis), ops.filterIsInstance<DrawOp.Fill>().map { it.color })
        assertTrue(Matrix2dPainter().paint(snap, ctx).ops.isEmpty())
    }

    @Test
    fun inflowGrowsUpOutflowDownFromMidline() {
        val flow = WidgetFlowBar("w1", "", 100.0, "", 50.0, "", 50.0, "", null)
        val ops = InflowOutflowPainter().paint(snap.copy(flows = listOf(flow), flags = mapOf("showNet" to true)), ctx).ops
        val (inflow, outflow) = ops.filterIsInstance<DrawOp.Fill>().map { it.rect }
        // The last op is the midline stroke.
        val mid = (ops.last() as DrawOp.Stroke).y0
        assertTrue(inflow.top < mid && inflow.bottom == mid && outflow.top == mid && outflow.bottom > mid)
        // Inflow 100 against outflow 50 gives twice the height.
        assertEquals(inflow.height, 2 * outflow.height, 0.01f)
        // With showNet, the positive net of 50 is one polyline point above the midline.
        assertTrue(ops.filterIsInstance<DrawOp.Polyline>().single().points.single().y < mid)
        assertTrue(InflowOutflowPainter().paint(snap, ctx).ops.isEmpty())
    }

    @Test
    fun resolveSizeFallsBackToLargestSupportedThenSmallestRegistered() {
        val reg = ChassisRegistry.default()
        assertEquals("4x2", reg.resolveSize("4x2", listOf("2x2", "4x2", "4x4")))
        // 4x2 is not supported here, so the largest supported size, 4x4, is chosen.
        assertEquals("4x4", reg.resolveSize("4x2", listOf("2x2", "4x4")))
        // 9x9 is not registered, so the largest supported size that is registered, 4x2, is chosen.
        assertEquals("4x2", reg.resolveSize("9x9", listOf("9x9", "4x2", "2x2")))
        val spec = ChassisSpec("4x4", 1f, 1, true, true)
        // No supported size is registered, so the smallest registered size, 2x2, is chosen.
        assertEquals("2x2", ChassisRegistry().register(spec).register(spec.copy(size = "2x2")).resolveSize("4x4", listOf("1x1")))
    }
}
