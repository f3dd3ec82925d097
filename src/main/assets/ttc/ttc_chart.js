/*
 * ttc_chart.js - draws the charts of ttc_chart.html (and ttc_chart_preview.html) on a plain <canvas>.
 * Needs ttc.js (TTCModule and its date helpers).
 *
 * Called by the app:
 *   TTCModule.load_chart(periodStarts, data, options)
 *     - ttc/chart/ActivityTTCChart: options {platform, kind: "ttc", mode: "continuous" | "compare", start_chart_on,
 *       fixed_height}; periodStarts holds the charted cycle (two in compare mode); data is
 *       TTCManager.formatTTCDataParams (notes as Ptnotes2.dataToTTC, periods, settings, ovulations).
 *     - charts/activity/ChartWebView (ActivityCharts): options from ChartDataManager {platform, mode, max_date_today,
 *       fixed_height, kind: "temp" | "weight" | "symptoms" | "step" | "sleep" | "nutrition" | "water" | "exercise" |
 *       "exercise_min", start_chart_on, min_value, max_value, goal, yincrement, y_labels_map, symptoms_to_show,
 *       symptoms_colors_map}; data holds the notes with the one value the chart shows.
 *   TTCModule.get_chart_images_count(options)  -> Android.set_chart_images_count("<count>")
 *   TTCModule.get_chart_image(index, options)   -> Android.set_chart_image("data:image/png;base64,...")
 *   chart.show_symptom(id), chart.hide_symptom(id)
 * Calls back Android.chart_loaded() once a chart is drawn, and Android.left_end_of_chart_reached(from, to) /
 * Android.right_end_of_chart_reached(from, to) (first and last period start shown) when the user scrolls to an
 * end of the chart and more cycles are logged beyond it.
 */
var chart = (function () {
    var chart = {};

    var BLUE = "rgb(8,0,214)";
    var ORANGE = "rgb(255,127,0)";
    var CYCLE_COLORS = [BLUE, ORANGE];
    var GRID = "#dddddd";
    var TEXT = "#555555";
    var PERIOD = "#e05a7a";
    var FERTILE = "rgba(80,180,110,0.18)";
    var OVULATION = "#2e9e4f";
    var COVERLINE = "#d0021b";
    var DISREGARDED = "#aaaaaa";

    var METHOD_ROWS = [
        {key: "OPKTTCMethodKey", label: "OPK", field: "ttc_opk", marks: ["", "-", "+"]},
        {key: "CMTTCMethodKey", label: "CM", field: "cm", marks: ["", "D", "S", "C", "W", "EW"]},
        {key: "COTTCMethodKey", label: "CO", field: "co_position", marks: ["", "L", "M", "H"]},
        {key: "FMTTCMethodKey", label: "FM", field: "ttc_fm", marks: ["", "L", "H", "P"]},
        {key: "FERNTTCMethodKey", label: "FERN", field: "ttc_ferning", marks: ["", "N", "P", "F"]},
        {key: "OVWTTCMethodKey", label: "OVW", field: "ttc_ovw", marks: ["", "L", "H", "P"]}
    ];

    var state = {
        periods: [], data: null, options: null, layout: null,
        visibleSymptoms: null, edgeArmed: false, requested: false
    };

    /* ---------- helpers ---------- */

    function num(value) {
        var n = Number(value);
        return isNaN(n) ? 0 : n;
    }

    function parse(value) {
        return (typeof value === "string") ? JSON.parse(value) : value;
    }

    function todayYyyymmdd() {
        var now = new Date();
        return now.getFullYear() * 10000 + (now.getMonth() + 1) * 100 + now.getDate();
    }

    function isFahrenheit(settings) {
        return settings && num(settings.TempUnitKey) === 1;
    }

    function displayTemp(celsius, settings) {
        return isFahrenheit(settings) ? celsius * 9 / 5 + 32 : celsius;
    }

    function shortDate(yyyymmdd) {
        return (yyyymmdd % 100) + "/" + (Math.floor(yyyymmdd / 100) % 100);
    }

    function callAndroid(name, args) {
        if (typeof Android !== "undefined" && Android[name]) {
            Android[name].apply(Android, args || []);
        }
    }

    function element(id) {
        return document.getElementById(id);
    }

    function viewport() {
        var scroller = element("scroller");
        var width = (scroller && scroller.clientWidth) || window.innerWidth || 360;
        var height = (scroller && scroller.clientHeight) || window.innerHeight || 320;
        return {width: width, height: height};
    }

    function prepareCanvas(width, height) {
        var canvas = element("chart");
        canvas.width = Math.max(1, Math.ceil(width));
        canvas.height = Math.max(1, Math.ceil(height));
        canvas.style.width = canvas.width + "px";
        canvas.style.height = canvas.height + "px";
        var ctx = canvas.getContext("2d");
        ctx.fillStyle = "#ffffff";
        ctx.fillRect(0, 0, canvas.width, canvas.height);
        ctx.font = "11px sans-serif";
        ctx.textBaseline = "middle";
        return ctx;
    }

    function line(ctx, x1, y1, x2, y2, color, width, dashed) {
        ctx.save();
        ctx.strokeStyle = color;
        ctx.lineWidth = width || 1;
        if (dashed && ctx.setLineDash) {
            ctx.setLineDash([6, 4]);
        }
        ctx.beginPath();
        ctx.moveTo(x1, y1);
        ctx.lineTo(x2, y2);
        ctx.stroke();
        ctx.restore();
    }

    function dot(ctx, x, y, color, hollow) {
        ctx.beginPath();
        ctx.arc(x, y, 3.5, 0, Math.PI * 2);
        if (hollow) {
            ctx.strokeStyle = color;
            ctx.stroke();
        } else {
            ctx.fillStyle = color;
            ctx.fill();
        }
    }

    function text(ctx, value, x, y, color, align) {
        ctx.fillStyle = color || TEXT;
        ctx.textAlign = align || "center";
        ctx.fillText(String(value), x, y);
    }

    function heart(ctx, x, y, color) {
        ctx.fillStyle = color;
        ctx.beginPath();
        ctx.moveTo(x, y + 5);
        ctx.bezierCurveTo(x - 8, y - 1, x - 4, y - 7, x, y - 3);
        ctx.bezierCurveTo(x + 4, y - 7, x + 8, y - 1, x, y + 5);
        ctx.fill();
    }

    function ovulationRow(ovulations, cycle) {
        for (var i = 0; ovulations && i < ovulations.length; i++) {
            if (num(ovulations[i].cycle) === cycle) {
                return ovulations[i];
            }
        }
        return null;
    }

    // the ovulation day shown: the master ovulation, else the temperature shift (the user's moved one first)
    function ovulationDay(row) {
        if (!row) {
            return 0;
        }
        if (num(row.ov_master) > 0) {
            return num(row.ov_master);
        }
        return num(row.ov_temp_manual) > 0 ? num(row.ov_temp_manual) : num(row.ov_temp);
    }

    function coverline(row) {
        if (!row) {
            return 0;
        }
        return num(row.ov_temp_manual_coverline) > 0 ? num(row.ov_temp_manual_coverline) : num(row.ov_temp_coverline);
    }

    // the last day of bleeding: the first period end (type 1) in the cycle, else the period length setting
    function periodEnd(periods, start, end, settings) {
        for (var i = 0; periods && i < periods.length; i++) {
            var date = num(periods[i].yyyymmdd);
            if (num(periods[i].period_type) === 1 && date >= start && (end === 0 || date <= end)) {
                return date;
            }
        }
        var length = num(settings && settings.PeriodDaysKey);
        return length > 0 ? TTCModule.addDays(start, length - 1) : start;
    }

    /* ---------- the TTC chart ---------- */

    function drawTTC(starts, data, options) {
        var settings = data.settings || {};
        var allStarts = TTCModule.periodStarts(data.periods);
        var compare = options.mode === "compare";
        var cycles = [];
        var days = 28;
        var minTemp = Infinity, maxTemp = -Infinity;

        for (var c = 0; c < starts.length; c++) {
            var start = num(starts[c]);
            var end = TTCModule.cycleEnd(allStarts, start);
            var notes = TTCModule.cycleNotes(data.notes, start, end);
            var last = end;
            if (last === 0) {
                last = TTCModule.addDays(start, 27);
                if (notes.length > 0 && num(notes[notes.length - 1].yyyymmdd) > last) {
                    last = num(notes[notes.length - 1].yyyymmdd);
                }
            }
            var row = ovulationRow(data.ovulations, start);
            for (var n = 0; n < notes.length; n++) {
                if (num(notes[n].temp) > 0) {
                    minTemp = Math.min(minTemp, num(notes[n].temp));
                    maxTemp = Math.max(maxTemp, num(notes[n].temp));
                }
            }
            if (coverline(row) > 0) {
                minTemp = Math.min(minTemp, coverline(row));
                maxTemp = Math.max(maxTemp, coverline(row));
            }
            cycles.push({start: start, end: end, last: last, notes: notes, row: row,
                periodEnd: periodEnd(data.periods, start, end, settings)});
            days = compare ? Math.max(days, TTCModule.daysBetween(start, last) + 1)
                : (c === 0 ? TTCModule.daysBetween(start, last) + 1 : days + TTCModule.daysBetween(start, last) + 1);
        }
        if (minTemp === Infinity) {
            minTemp = 36.2;
            maxTemp = 37.0;
        }
        minTemp = Math.floor((minTemp - 0.15) * 10) / 10;
        maxTemp = Math.ceil((maxTemp + 0.15) * 10) / 10;

        var methodRows = [];
        for (var m = 0; m < METHOD_ROWS.length; m++) {
            if (num(settings[METHOD_ROWS[m].key]) === 1) {
                methodRows.push(METHOD_ROWS[m]);
            }
        }

        var view = viewport();
        // the preview page (ttc_chart_preview.html) fits the whole cycle on the screen
        var preview = typeof TTCChartPreview !== "undefined" && TTCChartPreview;
        var dayWidth = preview ? Math.max(8, Math.floor((view.width - 56) / days)) : 28;
        var left = 46, top = 28, rowHeight = 20;
        var rows = 2 + methodRows.length;
        var height = Math.max(view.height, 260);
        var plotBottom = height - 18 - rows * rowHeight;
        var width = left + days * dayWidth + 10;
        var ctx = prepareCanvas(width, height);

        function x(dayIndex) {
            return left + dayIndex * dayWidth + dayWidth / 2;
        }
        function y(celsius) {
            return plotBottom - (celsius - minTemp) / (maxTemp - minTemp) * (plotBottom - top);
        }
        // day index of a date in the drawing: cycle day in compare mode, days since the first start otherwise
        function dayIndex(cycle, cycleIndex, date) {
            var offset = 0;
            if (!compare) {
                for (var k = 0; k < cycleIndex; k++) {
                    offset += TTCModule.daysBetween(cycles[k].start, cycles[k].last) + 1;
                }
            }
            return offset + TTCModule.daysBetween(cycle.start, date);
        }

        // grid and temperature labels
        for (var t = minTemp; t <= maxTemp + 1e-9; t += 0.1) {
            var gy = y(t);
            line(ctx, left, gy, width - 10, gy, GRID, 1);
            text(ctx, displayTemp(t, settings).toFixed(isFahrenheit(settings) ? 1 : 2), left - 4, gy, TEXT, "right");
        }
        for (var d = 0; d <= days; d++) {
            line(ctx, left + d * dayWidth, top, left + d * dayWidth, plotBottom + rows * rowHeight, GRID, 1);
        }

        // row labels
        var rowLabels = ["Period", "Sex"];
        for (var r = 0; r < methodRows.length; r++) {
            rowLabels.push(methodRows[r].label);
        }
        for (r = 0; r < rowLabels.length; r++) {
            text(ctx, rowLabels[r], left - 4, plotBottom + r * rowHeight + rowHeight / 2, TEXT, "right");
            line(ctx, left, plotBottom + (r + 1) * rowHeight, width - 10, plotBottom + (r + 1) * rowHeight, GRID, 1);
        }

        for (c = 0; c < cycles.length; c++) {
            var cycle = cycles[c];
            var color = compare ? CYCLE_COLORS[c % 2] : BLUE;
            var half = compare ? (c === 0 ? -4 : 4) : 0;
            var count = TTCModule.daysBetween(cycle.start, cycle.last) + 1;

            // cycle day numbers and dates
            for (d = 0; d < count; d++) {
                var date = TTCModule.addDays(cycle.start, d);
                if (!compare || c === 0) {
                    text(ctx, d + 1, x(dayIndex(cycle, c, date)), 9);
                }
                if (!preview && (!compare || c === 0)) {
                    text(ctx, shortDate(date), x(dayIndex(cycle, c, date)), height - 9);
                }
            }

            // fertile days and ovulation
            var ovulation = ovulationDay(cycle.row);
            if (ovulation > 0) {
                // fertile days: the five days before ovulation, the ovulation day and the day after
                var fertileStart = Math.max(0, dayIndex(cycle, c, TTCModule.addDays(ovulation, -5)));
                var fertileEnd = dayIndex(cycle, c, TTCModule.addDays(ovulation, 1));
                ctx.fillStyle = FERTILE;
                ctx.fillRect(left + fertileStart * dayWidth, top, (fertileEnd - fertileStart + 1) * dayWidth, plotBottom - top);
                var ox = x(dayIndex(cycle, c, ovulation));
                line(ctx, ox, top, ox, plotBottom, compare ? color : OVULATION, 2);
                text(ctx, "O", ox, top + 8, compare ? color : OVULATION);
            }

            // coverline
            var cover = coverline(cycle.row);
            if (cover > 0) {
                line(ctx, x(dayIndex(cycle, c, cycle.start)) - dayWidth / 2, y(cover),
                    x(dayIndex(cycle, c, cycle.last)) + dayWidth / 2, y(cover), compare ? color : COVERLINE, 1.5, true);
            }

            // period days
            ctx.fillStyle = compare ? color : PERIOD;
            for (date = cycle.start; date <= cycle.periodEnd; date = TTCModule.addDays(date, 1)) {
                ctx.fillRect(left + dayIndex(cycle, c, date) * dayWidth + 3, plotBottom + 5 + (half > 0 ? 5 : 0),
                    dayWidth - 6, compare ? 5 : 10);
            }

            // temperatures (disregarded ones hollow and left out of the line)
            var previous = null;
            for (var i = 0; i < cycle.notes.length; i++) {
                var note = cycle.notes[i];
                var px = x(dayIndex(cycle, c, num(note.yyyymmdd)));
                if (num(note.temp) > 0) {
                    var py = y(num(note.temp));
                    if (num(note.temp_disregarded) === 1) {
                        dot(ctx, px, py, DISREGARDED, true);
                    } else {
                        if (previous) {
                            line(ctx, previous[0], previous[1], px, py, color, 2);
                        }
                        dot(ctx, px, py, color, false);
                        previous = [px, py];
                    }
                }
                if (num(note.intimate) > 0) {
                    heart(ctx, px, plotBottom + rowHeight + rowHeight / 2 + half, compare ? color : PERIOD);
                }
                for (r = 0; r < methodRows.length; r++) {
                    var value = num(note[methodRows[r].field]);
                    var mark = methodRows[r].marks[value] || "";
                    if (mark.length > 0) {
                        text(ctx, mark, px, plotBottom + (r + 2) * rowHeight + rowHeight / 2 + half, color);
                    }
                }
            }
        }

        return {left: left, dayWidth: dayWidth, first: cycles.length ? cycles[0].start : 0, width: width};
    }

    /* ---------- the charts of ActivityCharts ---------- */

    var SERIES = {
        temp: {field: "temp", line: true},
        weight: {field: "weight", line: true},
        step: {field: "total_steps"},
        sleep: {field: "total_sleep_secs", scale: 1 / 3600},
        nutrition: {field: "total_nutrition_kcals"},
        water: {field: "total_water_fl_oz"},
        exercise: {field: "total_exercise_kcals"},
        exercise_min: {field: "total_exercise_mins"}
    };

    function niceStep(range) {
        var rough = range / 5;
        var power = Math.pow(10, Math.floor(Math.log(rough) / Math.LN10));
        var steps = [1, 2, 5, 10];
        for (var i = 0; i < steps.length; i++) {
            if (steps[i] * power >= rough) {
                return steps[i] * power;
            }
        }
        return 10 * power;
    }

    // symptoms of a note: "id:severity,id:severity"
    function symptomLevels(note) {
        var levels = {};
        var parts = String(note.symptoms || "").split(",");
        for (var i = 0; i < parts.length; i++) {
            var pair = parts[i].split(":");
            if (pair[0].length > 0) {
                levels[pair[0]] = pair.length > 1 ? num(pair[1]) : 1;
            }
        }
        return levels;
    }

    function drawSeries(starts, data, options) {
        var settings = data.settings || {};
        var kind = options.kind;
        var symptoms = kind === "symptoms";
        var series = SERIES[kind] || SERIES.temp;
        var scale = series.scale || 1;
        var today = todayYyyymmdd();
        var first = starts.length ? num(starts[0]) : TTCModule.addDays(today, -60);
        var last = options.max_date_today ? today : first;
        var notes = data.notes || [];
        if (!options.max_date_today) {
            for (var n = 0; n < notes.length; n++) {
                last = Math.max(last, num(notes[n].yyyymmdd));
            }
        }
        if (last < first) {
            last = first;
        }
        var days = TTCModule.daysBetween(first, last) + 1;

        // value range
        var min, max, step;
        if (symptoms) {
            min = 0;
            max = 3;
            step = 1;
        } else {
            var values = [];
            for (n = 0; n < notes.length; n++) {
                if (num(notes[n][series.field]) > 0) {
                    values.push(num(notes[n][series.field]) * scale);
                }
            }
            min = series.line ? num(options.min_value) * scale : 0;
            max = num(options.max_value) * scale;
            for (n = 0; n < values.length; n++) {
                min = (series.line && (min <= 0 || values[n] < min)) ? values[n] : min;
                max = Math.max(max, values[n]);
            }
            if (num(options.goal) > 0) {
                max = Math.max(max, num(options.goal) * scale);
                if (series.line) {
                    min = Math.min(min, num(options.goal) * scale);
                }
            }
            if (series.line) {
                var pad = kind === "temp" ? 0.2 : 2;
                min = min > 0 ? min - pad : 0;
                max = max > 0 ? max + pad : min + 1;
            }
            if (max <= min) {
                max = min + 1;
            }
            step = num(options.yincrement) > 0 ? num(options.yincrement) : niceStep(max - min);
            if (kind === "temp") {
                step = 0.1;
            }
            min = Math.floor(min / step) * step;
            max = Math.ceil(max / step) * step;
            if ((max - min) / step > 40) {
                step = niceStep(max - min);
            }
        }

        var view = viewport();
        var dayWidth = 24, left = 50, top = 14;
        var height = Math.max(view.height, 200);
        var plotBottom = height - 30;
        var width = Math.max(view.width, left + days * dayWidth + 10);
        var ctx = prepareCanvas(width, height);

        function x(date) {
            return left + TTCModule.daysBetween(first, date) * dayWidth + dayWidth / 2;
        }
        function y(value) {
            return plotBottom - (value - min) / (max - min) * (plotBottom - top);
        }

        // grid and value labels
        for (var v = min; v <= max + 1e-9; v += step) {
            line(ctx, left, y(v), width - 10, y(v), GRID, 1);
            var label;
            if (symptoms) {
                label = (options.y_labels_map && options.y_labels_map[String(v)]) || v;
            } else if (kind === "temp") {
                label = displayTemp(v, settings).toFixed(1);
            } else {
                label = Math.round(v * 100) / 100;
            }
            text(ctx, label, left - 4, y(v), TEXT, "right");
        }

        // period days and dates
        var allStarts = TTCModule.periodStarts(data.periods);
        for (var s = 0; s < allStarts.length; s++) {
            if (allStarts[s] <= last) {
                var bleedingEnd = periodEnd(data.periods, allStarts[s], TTCModule.cycleEnd(allStarts, allStarts[s]), settings);
                ctx.fillStyle = "rgba(224,90,122,0.15)";
                for (var date = allStarts[s]; date <= bleedingEnd; date = TTCModule.addDays(date, 1)) {
                    if (date >= first && date <= last) {
                        ctx.fillRect(x(date) - dayWidth / 2, top, dayWidth, plotBottom - top);
                    }
                }
            }
        }
        for (var d = 0; d < days; d++) {
            var day = TTCModule.addDays(first, d);
            if (d % 7 === 0) {
                text(ctx, shortDate(day), x(day), height - 14);
            }
        }

        // goal
        if (!symptoms && num(options.goal) > 0) {
            line(ctx, left, y(num(options.goal) * scale), width - 10, y(num(options.goal) * scale), OVULATION, 1.5, true);
        }

        if (symptoms) {
            var shown = state.visibleSymptoms || [];
            for (var k = 0; k < shown.length; k++) {
                var id = String(shown[k]);
                var color = (options.symptoms_colors_map && options.symptoms_colors_map[id]) || BLUE;
                var previous = null;
                for (n = 0; n < notes.length; n++) {
                    var level = symptomLevels(notes[n])[id];
                    if (level !== undefined && num(notes[n].yyyymmdd) >= first) {
                        var point = [x(num(notes[n].yyyymmdd)), y(level)];
                        if (previous) {
                            line(ctx, previous[0], previous[1], point[0], point[1], color, 2);
                        }
                        dot(ctx, point[0], point[1], color, false);
                        previous = point;
                    }
                }
            }
        } else {
            var before = null;
            for (n = 0; n < notes.length; n++) {
                var value = num(notes[n][series.field]) * scale;
                var nd = num(notes[n].yyyymmdd);
                if (value <= 0 || nd < first || nd > last) {
                    continue;
                }
                if (series.line) {
                    var p = [x(nd), y(value)];
                    if (before) {
                        line(ctx, before[0], before[1], p[0], p[1], BLUE, 2);
                    }
                    dot(ctx, p[0], p[1], BLUE, false);
                    before = p;
                } else {
                    ctx.fillStyle = BLUE;
                    ctx.fillRect(x(nd) - dayWidth / 2 + 3, y(value), dayWidth - 6, plotBottom - y(value));
                }
            }
        }

        return {left: left, dayWidth: dayWidth, first: first, width: width};
    }

    /* ---------- scrolling ---------- */

    function shownStarts() {
        return state.periods.length ? [state.periods[0], state.periods[state.periods.length - 1]] : [0, 0];
    }

    function scrollTo(position) {
        var scroller = element("scroller");
        if (scroller) {
            state.edgeArmed = false;
            scroller.scrollLeft = Math.max(0, position);
            // scroll events caused by this move are not the user's
            setTimeout(function () { state.edgeArmed = true; }, 300);
        }
    }

    chart.onScroll = function () {
        var scroller = element("scroller");
        if (!scroller || !state.edgeArmed || state.requested || !state.data || state.options.kind === "ttc") {
            return;
        }
        var ends = shownStarts();
        var allStarts = TTCModule.periodStarts(state.data.periods);
        if (scroller.scrollLeft <= 0 && allStarts.length && allStarts[0] < ends[0]) {
            state.requested = true;
            callAndroid("left_end_of_chart_reached", [String(ends[0]), String(ends[1])]);
        } else if (scroller.scrollLeft + scroller.clientWidth >= scroller.scrollWidth - 1 && allStarts.length
            && allStarts[allStarts.length - 1] > ends[1]) {
            state.requested = true;
            callAndroid("right_end_of_chart_reached", [String(ends[0]), String(ends[1])]);
        }
    };

    /* ---------- calls from the app ---------- */

    function redraw() {
        var options = state.options;
        state.layout = options.kind === "ttc" ? drawTTC(state.periods, state.data, options)
            : drawSeries(state.periods, state.data, options);
    }

    chart.load = function (periodStarts, data, options) {
        state.periods = [];
        for (var i = 0; periodStarts && i < periodStarts.length; i++) {
            if (num(periodStarts[i]) > 0) {
                state.periods.push(num(periodStarts[i]));
            }
        }
        state.data = parse(data) || {};
        state.options = parse(options) || {};
        state.requested = false;
        if (state.options.kind === "symptoms") {
            state.visibleSymptoms = (state.options.symptoms_to_show || []).slice(0);
        }
        redraw();

        var layout = state.layout;
        var start = num(state.options.start_chart_on);
        if (start > 0 && layout.first > 0) {
            scrollTo(TTCModule.daysBetween(layout.first, start) * layout.dayWidth);
        } else if (state.options.kind === "ttc") {
            scrollTo(0);
        } else {
            scrollTo(layout.width);
        }
        callAndroid("chart_loaded", []);
    };

    chart.show_symptom = function (id) {
        if (state.visibleSymptoms && state.visibleSymptoms.indexOf(String(id)) < 0 && state.visibleSymptoms.indexOf(num(id)) < 0) {
            state.visibleSymptoms.push(String(id));
            redraw();
        }
    };

    chart.hide_symptom = function (id) {
        if (state.visibleSymptoms) {
            var kept = [];
            for (var i = 0; i < state.visibleSymptoms.length; i++) {
                if (String(state.visibleSymptoms[i]) !== String(id)) {
                    kept.push(state.visibleSymptoms[i]);
                }
            }
            state.visibleSymptoms = kept;
            redraw();
        }
    };

    // the chart is handed out in pages as wide as the screen; the app puts them side by side
    function pageWidth() {
        return viewport().width;
    }

    chart.imagesCount = function () {
        var canvas = element("chart");
        return Math.max(1, Math.ceil(canvas.width / pageWidth()));
    };

    chart.image = function (index) {
        var canvas = element("chart");
        var width = pageWidth();
        var x = index * width;
        var w = Math.max(1, Math.min(width, canvas.width - x));
        var page = document.createElement("canvas");
        page.width = w;
        page.height = canvas.height;
        page.getContext("2d").drawImage(canvas, x, 0, w, canvas.height, 0, 0, w, canvas.height);
        return page.toDataURL("image/png");
    };

    return chart;
})();

TTCModule.load_chart = function (periodStarts, data, options) {
    chart.load(periodStarts, data, options);
};

TTCModule.get_chart_images_count = function (options) {
    if (typeof Android !== "undefined") {
        Android.set_chart_images_count(String(chart.imagesCount()));
    }
};

TTCModule.get_chart_image = function (index, options) {
    if (typeof Android !== "undefined") {
        Android.set_chart_image(chart.image(Number(index)));
    }
};
