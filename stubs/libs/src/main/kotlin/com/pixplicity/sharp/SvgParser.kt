// Part of the stand-in for Sharp (com.pixplicity.sharp): a small SVG reader that draws into a Picture.
// It draws path, rect, circle, ellipse, line, polyline and polygon inside svg/g/a, with transforms,
// fill/stroke colours and opacities (attributes, style="" and simple .class rules in <style>), and
// linear/radial gradients. Text, images, <use>, clip paths, masks and filters are not drawn.
package com.pixplicity.sharp

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Picture
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayInputStream
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

internal class SvgParser(private val bytes: ByteArray) {

    private class Stop(val offset: Float, val color: Int)

    private class Gradient(
        val radial: Boolean,
        val attrs: Map<String, String>,
        val stops: MutableList<Stop>
    )

    /** Paint settings that children inherit. */
    private data class Style(
        val fill: String = "#000000",
        val fillOpacity: Float = 1f,
        val fillRule: String = "nonzero",
        val stroke: String = "none",
        val strokeOpacity: Float = 1f,
        val strokeWidth: Float = 1f,
        val lineCap: String = "butt",
        val lineJoin: String = "miter",
        val miterLimit: Float = 4f,
        val hidden: Boolean = false
    )

    private val gradients = HashMap<String, Gradient>()
    private val classRules = HashMap<String, Map<String, String>>()

    fun parse(): SharpPicture {
        try {
            collectDefinitions()
            return draw()
        } catch (e: SvgParseException) {
            throw e
        } catch (e: Exception) {
            throw SvgParseException("The SVG can't be parsed", e)
        }
    }

    private fun newParser(): XmlPullParser = Xml.newPullParser().apply {
        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        setInput(ByteArrayInputStream(bytes), null)
    }

    private fun XmlPullParser.attributes(): Map<String, String> {
        val map = HashMap<String, String>()
        for (i in 0 until attributeCount) map[getAttributeName(i)] = getAttributeValue(i)
        return map
    }

    /** First pass: gradients (with their stops) and the class rules of <style> elements. */
    private fun collectDefinitions() {
        val parser = newParser()
        var current: Gradient? = null
        var inStyle = false
        val css = StringBuilder()
        while (true) {
            when (parser.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.START_TAG -> when (parser.name) {
                    "linearGradient", "radialGradient" -> {
                        val attrs = parser.attributes()
                        current = Gradient(parser.name == "radialGradient", attrs, ArrayList())
                        attrs["id"]?.let { gradients[it] = current!! }
                    }
                    "stop" -> current?.let { gradient ->
                        val attrs = withStyle(parser.attributes())
                        val offset = attrs["offset"]?.let { parseFraction(it) } ?: 0f
                        val opacity = attrs["stop-opacity"]?.let { parseFraction(it) } ?: 1f
                        val color = parseColor(attrs["stop-color"] ?: "#000000") ?: Color.BLACK
                        gradient.stops.add(Stop(offset, withOpacity(color, opacity)))
                    }
                    "style" -> inStyle = true
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> if (inStyle) css.append(parser.text)
                XmlPullParser.END_TAG -> when (parser.name) {
                    "linearGradient", "radialGradient" -> current = null
                    "style" -> inStyle = false
                }
            }
        }
        parseCss(css.toString())
        // A gradient without stops takes them from the one it refers to (href).
        for (gradient in gradients.values) {
            if (gradient.stops.isEmpty()) {
                val ref = (gradient.attrs["xlink:href"] ?: gradient.attrs["href"])?.removePrefix("#")
                ref?.let { gradients[it] }?.let { gradient.stops.addAll(it.stops) }
            }
        }
    }

    private fun parseCss(css: String) {
        val rule = Regex("([^{}]+)\\{([^}]*)\\}")
        for (match in rule.findAll(css.replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), ""))) {
            val declarations = parseDeclarations(match.groupValues[2])
            for (selector in match.groupValues[1].split(',')) {
                val name = selector.trim()
                if (name.startsWith(".") && name.drop(1).all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
                    classRules[name.drop(1)] = (classRules[name.drop(1)] ?: emptyMap()) + declarations
                }
            }
        }
    }

    private fun parseDeclarations(text: String): Map<String, String> =
        text.split(';').mapNotNull { decl ->
            val colon = decl.indexOf(':')
            if (colon <= 0) null else decl.substring(0, colon).trim() to decl.substring(colon + 1).trim()
        }.toMap()

    /** The element's attributes with its class rules and style="" declarations laid over them. */
    private fun withStyle(attrs: Map<String, String>): Map<String, String> {
        val classes = attrs["class"]?.split(' ', '\t', '\n')?.filter { it.isNotEmpty() }.orEmpty()
        val style = attrs["style"]
        if (classes.isEmpty() && style == null) return attrs
        val merged = HashMap(attrs)
        for (c in classes) classRules[c]?.let { merged.putAll(it) }
        if (style != null) merged.putAll(parseDeclarations(style))
        return merged
    }

    /** Second pass: draws the shapes. */
    private fun draw(): SharpPicture {
        val parser = newParser()
        val picture = Picture()
        var canvas: Canvas? = null
        var bounds = RectF()
        val styles = ArrayList<Style>()
        val saves = ArrayList<Int>()
        var skipDepth = 0

        while (true) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT) break
            if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) continue

            if (skipDepth > 0) {
                if (event == XmlPullParser.START_TAG) skipDepth++ else skipDepth--
                continue
            }

            if (event == XmlPullParser.END_TAG) {
                if (parser.name in containers && saves.isNotEmpty()) {
                    canvas?.restoreToCount(saves.removeAt(saves.size - 1))
                    styles.removeAt(styles.size - 1)
                }
                continue
            }

            val name = parser.name
            val attrs = withStyle(parser.attributes())

            if (canvas == null) {
                if (name != "svg") throw SvgParseException("The document is not an SVG (starts with <$name>)")
                val viewBox = attrs["viewBox"]?.let { parseNumbers(it) }?.takeIf { it.size == 4 }
                val width = attrs["width"]?.let { parseLength(it) } ?: viewBox?.get(2) ?: DEFAULT_SIZE
                val height = attrs["height"]?.let { parseLength(it) } ?: viewBox?.get(3) ?: DEFAULT_SIZE
                bounds = RectF(0f, 0f, width, height)
                canvas = picture.beginRecording(ceil(width).toInt().coerceAtLeast(1), ceil(height).toInt().coerceAtLeast(1))
                styles.add(inherit(Style(), attrs))
                saves.add(canvas.save())
                if (viewBox != null && viewBox[2] > 0 && viewBox[3] > 0) {
                    canvas.scale(width / viewBox[2], height / viewBox[3])
                    canvas.translate(-viewBox[0], -viewBox[1])
                }
                continue
            }

            when (name) {
                in containers -> {
                    val style = inherit(styles.last(), attrs)
                    val opacity = attrs["opacity"]?.let { parseFraction(it) } ?: 1f
                    val save = if (opacity < 1f) canvas.saveLayerAlpha(null, (opacity * 255).toInt()) else canvas.save()
                    attrs["transform"]?.let { canvas.concat(parseTransform(it)) }
                    if (name == "svg") {
                        canvas.translate(attrs["x"]?.let { parseLength(it) } ?: 0f, attrs["y"]?.let { parseLength(it) } ?: 0f)
                    }
                    styles.add(style)
                    saves.add(save)
                }
                "path", "rect", "circle", "ellipse", "line", "polyline", "polygon" -> {
                    val path = shapePath(name, attrs) ?: continue
                    val style = inherit(styles.last(), attrs)
                    if (style.hidden) continue
                    val opacity = attrs["opacity"]?.let { parseFraction(it) } ?: 1f
                    val save = if (opacity < 1f) canvas.saveLayerAlpha(null, (opacity * 255).toInt()) else canvas.save()
                    attrs["transform"]?.let { canvas.concat(parseTransform(it)) }
                    drawShape(canvas, path, style, fillable = name != "line")
                    canvas.restoreToCount(save)
                }
                else -> skipDepth = 1
            }
        }

        if (canvas == null) throw SvgParseException("The document has no <svg> element")
        picture.endRecording()
        return SharpPicture(picture, bounds)
    }

    private fun inherit(parent: Style, attrs: Map<String, String>): Style {
        var style = parent
        attrs["fill"]?.let { style = style.copy(fill = it) }
        attrs["fill-opacity"]?.let { style = style.copy(fillOpacity = parseFraction(it)) }
        attrs["fill-rule"]?.let { style = style.copy(fillRule = it) }
        attrs["stroke"]?.let { style = style.copy(stroke = it) }
        attrs["stroke-opacity"]?.let { style = style.copy(strokeOpacity = parseFraction(it)) }
        attrs["stroke-width"]?.let { w -> parseLength(w)?.let { style = style.copy(strokeWidth = it) } }
        attrs["stroke-linecap"]?.let { style = style.copy(lineCap = it) }
        attrs["stroke-linejoin"]?.let { style = style.copy(lineJoin = it) }
        attrs["stroke-miterlimit"]?.let { m -> m.toFloatOrNull()?.let { style = style.copy(miterLimit = it) } }
        if (attrs["display"] == "none" || attrs["visibility"] == "hidden") style = style.copy(hidden = true)
        else if (attrs["visibility"] == "visible") style = style.copy(hidden = false)
        return style
    }

    private fun drawShape(canvas: Canvas, path: Path, style: Style, fillable: Boolean) {
        path.fillType = if (style.fillRule == "evenodd") Path.FillType.EVEN_ODD else Path.FillType.WINDING
        val box = RectF().also { path.computeBounds(it, true) }

        if (fillable) paintFor(style.fill, style.fillOpacity, box)?.let { paint ->
            paint.style = Paint.Style.FILL
            canvas.drawPath(path, paint)
        }
        paintFor(style.stroke, style.strokeOpacity, box)?.let { paint ->
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = style.strokeWidth
            paint.strokeMiter = style.miterLimit
            paint.strokeCap = when (style.lineCap) {
                "round" -> Paint.Cap.ROUND
                "square" -> Paint.Cap.SQUARE
                else -> Paint.Cap.BUTT
            }
            paint.strokeJoin = when (style.lineJoin) {
                "round" -> Paint.Join.ROUND
                "bevel" -> Paint.Join.BEVEL
                else -> Paint.Join.MITER
            }
            if (style.strokeWidth > 0f) canvas.drawPath(path, paint)
        }
    }

    /** A paint for a fill or stroke value, or null for none. */
    private fun paintFor(value: String, opacity: Float, box: RectF): Paint? {
        val v = value.trim()
        if (v == "none" || v.isEmpty()) return null
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (v.startsWith("url(")) {
            val id = v.substringAfter("#").substringBefore(")").trim()
            val gradient = gradients[id]
            if (gradient == null || gradient.stops.isEmpty()) {
                // A missing paint server falls back to the colour given after it, if any.
                val fallback = v.substringAfter(")").trim()
                return if (fallback.isEmpty()) null else paintFor(fallback, opacity, box)
            }
            paint.shader = shaderFor(gradient, box)
            paint.alpha = (opacity * 255).toInt().coerceIn(0, 255)
            return paint
        }
        val color = parseColor(v) ?: return null
        paint.color = withOpacity(color, opacity)
        return paint
    }

    private fun shaderFor(gradient: Gradient, box: RectF): Shader {
        val a = gradient.attrs
        val userSpace = a["gradientUnits"] == "userSpaceOnUse"
        fun coord(key: String, default: Float): Float {
            val raw = a[key] ?: return default
            return if (raw.trim().endsWith("%")) parseFraction(raw)
            else raw.toFloatOrNull() ?: default
        }

        val stops = gradient.stops.sortedBy { it.offset }
        val colors = if (stops.size == 1) intArrayOf(stops[0].color, stops[0].color) else stops.map { it.color }.toIntArray()
        val positions = if (stops.size == 1) floatArrayOf(0f, 1f) else stops.map { it.offset.coerceIn(0f, 1f) }.toFloatArray()
        val mode = when (a["spreadMethod"]) {
            "reflect" -> Shader.TileMode.MIRROR
            "repeat" -> Shader.TileMode.REPEAT
            else -> Shader.TileMode.CLAMP
        }

        val shader = if (gradient.radial) {
            val cx = coord("cx", 0.5f)
            val cy = coord("cy", 0.5f)
            val r = coord("r", 0.5f)
            RadialGradient(cx, cy, if (r > 0f) r else 0.0001f, colors, positions, mode)
        } else {
            LinearGradient(coord("x1", 0f), coord("y1", 0f), coord("x2", 1f), coord("y2", 0f), colors, positions, mode)
        }

        val matrix = Matrix()
        if (!userSpace) {
            matrix.setScale(box.width(), box.height())
            matrix.postTranslate(box.left, box.top)
        }
        a["gradientTransform"]?.let { matrix.preConcat(parseTransform(it)) }
        shader.setLocalMatrix(matrix)
        return shader
    }

    private fun shapePath(name: String, a: Map<String, String>): Path? {
        fun num(key: String) = a[key]?.let { parseLength(it) } ?: 0f
        val path = Path()
        when (name) {
            "path" -> PathParser(a["d"] ?: return null).into(path)
            "rect" -> {
                val w = num("width")
                val h = num("height")
                if (w <= 0f || h <= 0f) return null
                var rx = a["rx"]?.let { parseLength(it) }
                var ry = a["ry"]?.let { parseLength(it) }
                if (rx == null) rx = ry
                if (ry == null) ry = rx
                val rect = RectF(num("x"), num("y"), num("x") + w, num("y") + h)
                if (rx != null && ry != null && (rx > 0f || ry > 0f))
                    path.addRoundRect(rect, minOf(rx, w / 2), minOf(ry, h / 2), Path.Direction.CW)
                else
                    path.addRect(rect, Path.Direction.CW)
            }
            "circle" -> {
                val r = num("r")
                if (r <= 0f) return null
                path.addCircle(num("cx"), num("cy"), r, Path.Direction.CW)
            }
            "ellipse" -> {
                val rx = num("rx")
                val ry = num("ry")
                if (rx <= 0f || ry <= 0f) return null
                path.addOval(RectF(num("cx") - rx, num("cy") - ry, num("cx") + rx, num("cy") + ry), Path.Direction.CW)
            }
            "line" -> {
                path.moveTo(num("x1"), num("y1"))
                path.lineTo(num("x2"), num("y2"))
            }
            "polyline", "polygon" -> {
                val points = parseNumbers(a["points"] ?: return null)
                if (points.size < 2) return null
                path.moveTo(points[0], points[1])
                var i = 2
                while (i + 1 < points.size) {
                    path.lineTo(points[i], points[i + 1])
                    i += 2
                }
                if (name == "polygon") path.close()
            }
        }
        return path
    }

    /** The SVG path data reader (all commands, absolute and relative; arcs become cubic curves). */
    private class PathParser(private val d: String) {
        private var pos = 0

        private fun skipSeparators() {
            while (pos < d.length && (d[pos].isWhitespace() || d[pos] == ',')) pos++
        }

        private fun hasNumber(): Boolean {
            skipSeparators()
            if (pos >= d.length) return false
            val c = d[pos]
            return c.isDigit() || c == '-' || c == '+' || c == '.'
        }

        private fun number(): Float {
            skipSeparators()
            val start = pos
            if (pos < d.length && (d[pos] == '-' || d[pos] == '+')) pos++
            var seenDot = false
            while (pos < d.length) {
                val c = d[pos]
                if (c.isDigit()) pos++
                else if (c == '.' && !seenDot) { seenDot = true; pos++ }
                else if ((c == 'e' || c == 'E') && pos + 1 < d.length && (d[pos + 1].isDigit() || d[pos + 1] == '-' || d[pos + 1] == '+')) {
                    pos += 2
                    while (pos < d.length && d[pos].isDigit()) pos++
                    break
                } else break
            }
            return d.substring(start, pos).toFloatOrNull() ?: throw SvgParseException("Bad number in path data at $start")
        }

        /** An arc flag: a single 0 or 1, which may run into the next number. */
        private fun flag(): Boolean {
            skipSeparators()
            if (pos >= d.length || (d[pos] != '0' && d[pos] != '1')) throw SvgParseException("Bad arc flag in path data at $pos")
            return d[pos++] == '1'
        }

        fun into(path: Path) {
            var x = 0f
            var y = 0f
            var startX = 0f
            var startY = 0f
            var lastControlX = 0f
            var lastControlY = 0f
            var lastCommand = ' '
            var command = ' '

            while (true) {
                skipSeparators()
                if (pos >= d.length) break
                val c = d[pos]
                if (c.isLetter() && c != 'e' && c != 'E') {
                    command = c
                    pos++
                } else if (command == ' ') {
                    throw SvgParseException("Path data doesn't start with a command")
                } else if (command == 'M') command = 'L'
                else if (command == 'm') command = 'l'

                val relative = command.isLowerCase()
                val ox = if (relative) x else 0f
                val oy = if (relative) y else 0f

                when (command.uppercaseChar()) {
                    'M' -> {
                        x = ox + number(); y = oy + number()
                        path.moveTo(x, y)
                        startX = x; startY = y
                    }
                    'L' -> {
                        x = ox + number(); y = oy + number()
                        path.lineTo(x, y)
                    }
                    'H' -> {
                        x = ox + number()
                        path.lineTo(x, y)
                    }
                    'V' -> {
                        y = oy + number()
                        path.lineTo(x, y)
                    }
                    'C' -> {
                        val x1 = ox + number(); val y1 = oy + number()
                        val x2 = ox + number(); val y2 = oy + number()
                        x = ox + number(); y = oy + number()
                        path.cubicTo(x1, y1, x2, y2, x, y)
                        lastControlX = x2; lastControlY = y2
                    }
                    'S' -> {
                        val reflect = lastCommand.uppercaseChar() == 'C' || lastCommand.uppercaseChar() == 'S'
                        val x1 = if (reflect) 2 * x - lastControlX else x
                        val y1 = if (reflect) 2 * y - lastControlY else y
                        val x2 = ox + number(); val y2 = oy + number()
                        x = ox + number(); y = oy + number()
                        path.cubicTo(x1, y1, x2, y2, x, y)
                        lastControlX = x2; lastControlY = y2
                    }
                    'Q' -> {
                        val x1 = ox + number(); val y1 = oy + number()
                        x = ox + number(); y = oy + number()
                        path.quadTo(x1, y1, x, y)
                        lastControlX = x1; lastControlY = y1
                    }
                    'T' -> {
                        val reflect = lastCommand.uppercaseChar() == 'Q' || lastCommand.uppercaseChar() == 'T'
                        val x1 = if (reflect) 2 * x - lastControlX else x
                        val y1 = if (reflect) 2 * y - lastControlY else y
                        x = ox + number(); y = oy + number()
                        path.quadTo(x1, y1, x, y)
                        lastControlX = x1; lastControlY = y1
                    }
                    'A' -> {
                        val rx = abs(number()); val ry = abs(number())
                        val rotation = number()
                        val largeArc = flag()
                        val sweep = flag()
                        val ex = ox + number(); val ey = oy + number()
                        arcTo(path, x, y, ex, ey, rx, ry, rotation, largeArc, sweep)
                        x = ex; y = ey
                    }
                    'Z' -> {
                        path.close()
                        x = startX; y = startY
                    }
                    else -> throw SvgParseException("Unknown path command $command")
                }
                lastCommand = command
                if (command.uppercaseChar() == 'Z') {
                    // A command letter must follow Z.
                    skipSeparators()
                    if (pos < d.length && !d[pos].isLetter()) throw SvgParseException("Numbers after Z in path data")
                }
            }
        }

        /** An elliptical arc (SVG endpoint form) as cubic curves of at most 90 degrees each. */
        private fun arcTo(path: Path, x0: Float, y0: Float, x: Float, y: Float, rxIn: Float, ryIn: Float,
                          angle: Float, largeArc: Boolean, sweep: Boolean) {
            if (x0 == x && y0 == y) return
            if (rxIn == 0f || ryIn == 0f) {
                path.lineTo(x, y)
                return
            }
            val phi = Math.toRadians(angle.toDouble())
            val cosPhi = cos(phi)
            val sinPhi = sin(phi)
            val dx2 = (x0 - x) / 2.0
            val dy2 = (y0 - y) / 2.0
            val x1p = cosPhi * dx2 + sinPhi * dy2
            val y1p = -sinPhi * dx2 + cosPhi * dy2

            var rx = rxIn.toDouble()
            var ry = ryIn.toDouble()
            val lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry)
            if (lambda > 1) {
                rx *= sqrt(lambda)
                ry *= sqrt(lambda)
            }

            val num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p
            val den = rx * rx * y1p * y1p + ry * ry * x1p * x1p
            var coef = if (den == 0.0) 0.0 else sqrt(max(0.0, num / den))
            if (largeArc == sweep) coef = -coef
            val cxp = coef * (rx * y1p / ry)
            val cyp = coef * -(ry * x1p / rx)
            val cx = cosPhi * cxp - sinPhi * cyp + (x0 + x) / 2.0
            val cy = sinPhi * cxp + cosPhi * cyp + (y0 + y) / 2.0

            fun angleOf(ux: Double, uy: Double, vx: Double, vy: Double) = Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy)
            val theta1 = angleOf(1.0, 0.0, (x1p - cxp) / rx, (y1p - cyp) / ry)
            var delta = angleOf((x1p - cxp) / rx, (y1p - cyp) / ry, (-x1p - cxp) / rx, (-y1p - cyp) / ry)
            if (!sweep && delta > 0) delta -= 2 * Math.PI
            else if (sweep && delta < 0) delta += 2 * Math.PI

            val segments = ceil(abs(delta) / (Math.PI / 2)).toInt().coerceAtLeast(1)
            val step = delta / segments
            val k = 4.0 / 3.0 * tan(step / 4)
            var t = theta1
            for (i in 0 until segments) {
                val cos1 = cos(t); val sin1 = sin(t)
                val cos2 = cos(t + step); val sin2 = sin(t + step)
                // Points on the unit circle, then scaled, rotated and moved to the ellipse.
                val p1x = cos1 - k * sin1; val p1y = sin1 + k * cos1
                val p2x = cos2 + k * sin2; val p2y = sin2 - k * cos2
                fun mapX(ux: Double, uy: Double) = (cx + rx * ux * cosPhi - ry * uy * sinPhi).toFloat()
                fun mapY(ux: Double, uy: Double) = (cy + rx * ux * sinPhi + ry * uy * cosPhi).toFloat()
                path.cubicTo(mapX(p1x, p1y), mapY(p1x, p1y), mapX(p2x, p2y), mapY(p2x, p2y), mapX(cos2, sin2), mapY(cos2, sin2))
                t += step
            }
        }
    }

    companion object {
        private const val DEFAULT_SIZE = 512f
        private val containers = setOf("g", "a", "svg", "switch")

        fun parseNumbers(text: String): FloatArray =
            Regex("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?").findAll(text).map { it.value.toFloat() }.toList().toFloatArray()

        /** A length in user units; px, pt, pc, mm, cm and in are converted, % and em give null. */
        fun parseLength(text: String): Float? {
            val t = text.trim()
            val unit = t.takeLastWhile { it.isLetter() || it == '%' }
            val value = t.dropLast(unit.length).trim().toFloatOrNull() ?: return null
            return when (unit) {
                "", "px" -> value
                "pt" -> value * 4f / 3f
                "pc" -> value * 16f
                "mm" -> value * 96f / 25.4f
                "cm" -> value * 96f / 2.54f
                "in" -> value * 96f
                else -> null
            }
        }

        /** A number or a percentage as a fraction (0.5 or 50%), limited to 0..1. */
        fun parseFraction(text: String): Float {
            val t = text.trim()
            val value = if (t.endsWith("%")) (t.dropLast(1).toFloatOrNull() ?: 100f) / 100f else t.toFloatOrNull() ?: 1f
            return value.coerceIn(0f, 1f)
        }

        fun withOpacity(color: Int, opacity: Float): Int =
            Color.argb((Color.alpha(color) * opacity).toInt().coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))

        fun parseColor(text: String): Int? {
            val t = text.trim()
            return when {
                t == "none" || t == "transparent" -> null
                t == "currentColor" -> Color.BLACK
                t.startsWith("#") -> {
                    val hex = t.drop(1)
                    when (hex.length) {
                        3 -> hex.map { "$it$it" }.joinToString("").toLongOrNull(16)?.let { (0xFF000000 or it).toInt() }
                        6 -> hex.toLongOrNull(16)?.let { (0xFF000000 or it).toInt() }
                        8 -> hex.toLongOrNull(16)?.let { ((it and 0xFF) shl 24 or (it ushr 8)).toInt() }
                        else -> null
                    }
                }
                t.startsWith("rgb") -> {
                    val parts = t.substringAfter("(").substringBefore(")").split(',', ' ', '/').filter { it.isNotBlank() }
                    if (parts.size < 3) null else {
                        fun channel(p: String) = if (p.trim().endsWith("%")) (parseFraction(p) * 255).toInt()
                        else (p.trim().toFloatOrNull() ?: 0f).toInt().coerceIn(0, 255)
                        val alpha = parts.getOrNull(3)?.let { (parseFraction(it) * 255).toInt() } ?: 255
                        Color.argb(alpha, channel(parts[0]), channel(parts[1]), channel(parts[2]))
                    }
                }
                else -> try {
                    Color.parseColor(t.lowercase())
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }

        /** A transform list (matrix, translate, scale, rotate, skewX, skewY), applied left to right. */
        fun parseTransform(text: String): Matrix {
            val result = Matrix()
            for (match in Regex("(\\w+)\\s*\\(([^)]*)\\)").findAll(text)) {
                val v = parseNumbers(match.groupValues[2])
                val m = Matrix()
                when (match.groupValues[1]) {
                    "matrix" -> if (v.size == 6) m.setValues(floatArrayOf(v[0], v[2], v[4], v[1], v[3], v[5], 0f, 0f, 1f))
                    "translate" -> if (v.isNotEmpty()) m.setTranslate(v[0], v.getOrElse(1) { 0f })
                    "scale" -> if (v.isNotEmpty()) m.setScale(v[0], v.getOrElse(1) { v[0] })
                    "rotate" -> if (v.size >= 3) m.setRotate(v[0], v[1], v[2]) else if (v.isNotEmpty()) m.setRotate(v[0])
                    "skewX" -> if (v.isNotEmpty()) m.setSkew(tan(Math.toRadians(v[0].toDouble())).toFloat(), 0f)
                    "skewY" -> if (v.isNotEmpty()) m.setSkew(0f, tan(Math.toRadians(v[0].toDouble())).toFloat())
                }
                result.preConcat(m)
            }
            return result
        }
    }
}
