/*
 * ttc.js - finds the ovulation of each cycle from the data the app hands over.
 *
 * Called by the app (ttc/other/TTCOvulationsUpdateManager through TTCWebView):
 *   TTCModule.get_ovulations(cycleStarts, data, options)
 *     cycleStarts  [yyyymmdd, ...] period starts whose cycles are computed (all starts when options.all == 1)
 *     data         {periods, moods, symptoms, pills, settings, ovulations, notes} (TTCManager.formatTTCDataParams)
 *     options      {platform: "android", all: 0 | 1}
 *   TTCModule.get_ovulation_with_coverline(ovulation, coverline, ovulationDate, options)
 *     the user moved the coverline / ovulation day of one cycle (ActivityTTCChartSettingsMoveCoverline)
 * Both answer through Android.set_ovulations(JSON text of {status, ovulations: [row, ...]}):
 *   status 2: replace every stored ovulation, 1: store these rows, 0: nothing computed (only clears the dirty flags).
 * A row has the columns of the ovulations table: cycle, ov_master, ov_master_type, ov_temp, ov_temp_coverline,
 * ov_temp_type, ov_temp_manual, ov_temp_manual_coverline, ov_watch, ov_opk, ov_fm, ov_ferning, ov_manual, dirty.
 *
 * Temperatures are stored in degrees Celsius. Note values (see res/raw/ttc_methods "choices"):
 *   ttc_opk 1 negative, 2 positive; ttc_fm and ttc_ovw 1 low, 2 high, 3 peak;
 *   ttc_ferning 1 none, 2 partial, 3 full; cm 1 dry, 2 sticky, 3 creamy, 4 watery, 5 egg white;
 *   co_position 1 low, 2 medium, 3 high; co_texture 1 firm, 2 medium, 3 soft; co_opening 1 closed, 2 medium, 3 open.
 * Periods: period_type 0 is a period start, 4 a manual ovulation.
 */
var TTCModule = (function () {
    var ttc = {};

    var BB_KEY = "BBTTTCMethodKey";
    var OK_KEY = "OPKTTCMethodKey";
    var CM_KEY = "CMTTCMethodKey";
    var CO_KEY = "COTTCMethodKey";
    var FM_KEY = "FMTTCMethodKey";
    var FE_KEY = "FERNTTCMethodKey";
    var OW_KEY = "OVWTTCMethodKey";

    // ov_master_type: which sign the master ovulation comes from
    var MASTER_MANUAL = 1;
    var MASTER_TEMP = 2;
    var MASTER_OPK = 3;
    var MASTER_FM = 4;
    var MASTER_WATCH = 5;
    var MASTER_FERNING = 6;
    var MASTER_CM = 7;
    var MASTER_CO = 8;

    // ov_temp_type: which temperature rule confirmed the shift
    var TEMP_RULE_STANDARD = 1;
    var TEMP_RULE_FOURTH_DAY = 2;

    /* ---------- dates ---------- */

    function toDate(yyyymmdd) {
        return new Date(Date.UTC(Math.floor(yyyymmdd / 10000), Math.floor(yyyymmdd / 100) % 100 - 1, yyyymmdd % 100));
    }

    function toYyyymmdd(date) {
        return date.getUTCFullYear() * 10000 + (date.getUTCMonth() + 1) * 100 + date.getUTCDate();
    }

    function addDays(yyyymmdd, days) {
        var date = toDate(yyyymmdd);
        date.setUTCDate(date.getUTCDate() + days);
        return toYyyymmdd(date);
    }

    function daysBetween(fromYyyymmdd, toYyyymmddValue) {
        return Math.round((toDate(toYyyymmddValue).getTime() - toDate(fromYyyymmdd).getTime()) / 86400000);
    }

    ttc.addDays = addDays;
    ttc.daysBetween = daysBetween;

    /* ---------- data helpers ---------- */

    function parse(value) {
        return (typeof value === "string") ? JSON.parse(value) : value;
    }

    function num(value) {
        var n = Number(value);
        return isNaN(n) ? 0 : n;
    }

    function isEnabled(settings, key) {
        return settings !== undefined && settings !== null && num(settings[key]) === 1;
    }

    // period starts (type 0), ascending
    function periodStarts(periods) {
        var starts = [];
        for (var i = 0; periods && i < periods.length; i++) {
            if (num(periods[i].period_type) === 0) {
                starts.push(num(periods[i].yyyymmdd));
            }
        }
        starts.sort(function (a, b) { return a - b; });
        return starts;
    }

    // the last day of the cycle starting on start: the day before the next start, 0 when it is still open
    function cycleEnd(starts, start) {
        for (var i = 0; i < starts.length; i++) {
            if (starts[i] > start) {
                return addDays(starts[i], -1);
            }
        }
        return 0;
    }

    function inCycle(yyyymmdd, start, end) {
        return yyyymmdd >= start && (end === 0 || yyyymmdd <= end);
    }

    function cycleNotes(notes, start, end) {
        var result = [];
        for (var i = 0; notes && i < notes.length; i++) {
            if (inCycle(num(notes[i].yyyymmdd), start, end)) {
                result.push(notes[i]);
            }
        }
        result.sort(function (a, b) { return num(a.yyyymmdd) - num(b.yyyymmdd); });
        return result;
    }

    ttc.periodStarts = periodStarts;
    ttc.cycleEnd = cycleEnd;
    ttc.cycleNotes = cycleNotes;

    /* ---------- the rules ---------- */

    /*
     * Temperature shift (BBT), the three-over-six rule: the first three readings in a row that are all above the
     * highest of the six readings before them. Disregarded readings and days without a reading are skipped.
     *  - standard rule (ov_temp_type 1): the third high reading is at least 0.2 degrees C above that highest low;
     *  - fourth-day exception (ov_temp_type 2): otherwise a fourth reading in a row above the highest low confirms it.
     * Ovulation is the day of the last low reading before the shift; the coverline is drawn 0.05 degrees C above
     * the highest of the six low readings.
     */
    function temperatureShift(notes) {
        var readings = [];
        for (var i = 0; i < notes.length; i++) {
            var temp = num(notes[i].temp);
            if (temp > 0 && num(notes[i].temp_disregarded) !== 1) {
                readings.push({date: num(notes[i].yyyymmdd), temp: temp});
            }
        }
        for (var k = 6; k + 2 < readings.length; k++) {
            var highestLow = 0;
            for (var j = k - 6; j < k; j++) {
                highestLow = Math.max(highestLow, readings[j].temp);
            }
            if (readings[k].temp > highestLow && readings[k + 1].temp > highestLow && readings[k + 2].temp > highestLow) {
                var type = 0;
                if (readings[k + 2].temp >= highestLow + 0.2 - 1e-9) {
                    type = TEMP_RULE_STANDARD;
                } else if (k + 3 < readings.length && readings[k + 3].temp > highestLow) {
                    type = TEMP_RULE_FOURTH_DAY;
                }
                if (type > 0) {
                    return {
                        date: readings[k - 1].date,
                        coverline: Math.round((highestLow + 0.05) * 100) / 100,
                        type: type
                    };
                }
            }
        }
        return null;
    }

    /*
     * First reading of a kind: the LH surge rule for OPK (the day after the first positive test, ovulation follows
     * the surge by 24 to 36 hours) and for the fertility monitor (the day after its first peak reading); the
     * ovulation watch shows its peak on the day it detects ovulation (offset 0).
     */
    function firstReading(notes, field, value, offset) {
        for (var i = 0; i < notes.length; i++) {
            if (num(notes[i][field]) === value) {
                return addDays(num(notes[i].yyyymmdd), offset);
            }
        }
        return 0;
    }

    /*
     * Peak day of a sign that builds up and then falls back: the last day of the first run of fertile readings,
     * confirmed by a later reading that is no longer fertile (readings without the sign are skipped).
     * Used for cervical mucus (watery or egg white; the peak day of the mucus method), for cervical observations
     * (high and open cervix) and for ferning (full ferning).
     */
    function peakDay(notes, hasReading, isFertile) {
        var lastFertile = 0;
        for (var i = 0; i < notes.length; i++) {
            if (!hasReading(notes[i])) {
                continue;
            }
            if (isFertile(notes[i])) {
                lastFertile = num(notes[i].yyyymmdd);
            } else if (lastFertile > 0) {
                return lastFertile;
            }
        }
        return 0;
    }

    function mucusPeak(notes) {
        return peakDay(notes,
            function (note) { return num(note.cm) > 0; },
            function (note) { return num(note.cm) >= 4; });
    }

    function cervixPeak(notes) {
        return peakDay(notes,
            function (note) { return num(note.co_position) > 0 || num(note.co_opening) > 0; },
            function (note) { return num(note.co_position) === 3 && num(note.co_opening) === 3; });
    }

    function ferningPeak(notes) {
        return peakDay(notes,
            function (note) { return num(note.ttc_ferning) > 0; },
            function (note) { return num(note.ttc_ferning) === 3; });
    }

    // the latest manual ovulation (period_type 4) inside the cycle, as the calendar picks it
    function manualOvulation(periods, start, end) {
        var found = 0;
        for (var i = 0; periods && i < periods.length; i++) {
            var date = num(periods[i].yyyymmdd);
            if (num(periods[i].period_type) === 4 && inCycle(date, start, end) && date > found) {
                found = date;
            }
        }
        return found;
    }

    /*
     * The master ovulation of a cycle, the first of: a manual ovulation, the temperature shift (the user's moved
     * coverline first), OPK, fertility monitor, ovulation watch, ferning, cervical mucus peak, cervical peak.
     */
    function masterOvulation(row, mucus, cervix) {
        var temp = row.ov_temp_manual > 0 ? row.ov_temp_manual : row.ov_temp;
        var candidates = [
            [row.ov_manual, MASTER_MANUAL], [temp, MASTER_TEMP], [row.ov_opk, MASTER_OPK], [row.ov_fm, MASTER_FM],
            [row.ov_watch, MASTER_WATCH], [row.ov_ferning, MASTER_FERNING], [mucus, MASTER_CM], [cervix, MASTER_CO]
        ];
        for (var i = 0; i < candidates.length; i++) {
            if (candidates[i][0] > 0) {
                return {date: candidates[i][0], type: candidates[i][1]};
            }
        }
        return {date: 0, type: 0};
    }

    function emptyRow(cycle) {
        return {
            cycle: cycle, ov_master: 0, ov_master_type: 0, ov_temp: 0, ov_temp_coverline: 0, ov_temp_type: 0,
            ov_temp_manual: 0, ov_temp_manual_coverline: 0, ov_watch: 0, ov_opk: 0, ov_fm: 0, ov_ferning: 0,
            ov_manual: 0, dirty: 0
        };
    }

    // a date found by a rule counts only inside the cycle
    function within(date, start, end) {
        return (date > 0 && inCycle(date, start, end)) ? date : 0;
    }

    /*
     * The ovulations row of the cycle starting on start; only the methods turned on in the settings count.
     * previous is the stored row of that cycle: the coverline the user moved is kept.
     */
    function computeCycle(start, data, previous) {
        var settings = data.settings || {};
        var starts = periodStarts(data.periods);
        var end = cycleEnd(starts, start);
        var notes = cycleNotes(data.notes, start, end);
        var row = emptyRow(start);

        if (previous) {
            if (previous.id) {
                row.id = previous.id;
            }
            row.ov_temp_manual = num(previous.ov_temp_manual);
            row.ov_temp_manual_coverline = num(previous.ov_temp_manual_coverline);
        }
        row.ov_manual = manualOvulation(data.periods, start, end);

        if (isEnabled(settings, BB_KEY)) {
            var shift = temperatureShift(notes);
            if (shift && within(shift.date, start, end)) {
                row.ov_temp = shift.date;
                row.ov_temp_coverline = shift.coverline;
                row.ov_temp_type = shift.type;
            }
        }
        if (isEnabled(settings, OK_KEY)) {
            row.ov_opk = within(firstReading(notes, "ttc_opk", 2, 1), start, end);
        }
        if (isEnabled(settings, FM_KEY)) {
            row.ov_fm = within(firstReading(notes, "ttc_fm", 3, 1), start, end);
        }
        if (isEnabled(settings, OW_KEY)) {
            row.ov_watch = within(firstReading(notes, "ttc_ovw", 3, 0), start, end);
        }
        if (isEnabled(settings, FE_KEY)) {
            row.ov_ferning = ferningPeak(notes);
        }
        var mucus = isEnabled(settings, CM_KEY) ? mucusPeak(notes) : 0;
        var cervix = isEnabled(settings, CO_KEY) ? cervixPeak(notes) : 0;

        var master = masterOvulation(row, mucus, cervix);
        row.ov_master = master.date;
        row.ov_master_type = master.type;
        return row;
    }

    /* ---------- answers to the app ---------- */

    function answer(result) {
        var text = JSON.stringify(result);
        if (typeof Android !== "undefined" && Android.set_ovulations) {
            Android.set_ovulations(text);
        }
        return text;
    }

    function storedRow(ovulations, cycle) {
        for (var i = 0; ovulations && i < ovulations.length; i++) {
            if (num(ovulations[i].cycle) === cycle) {
                return ovulations[i];
            }
        }
        return null;
    }

    ttc.get_ovulations = function (cycleStarts, data, options) {
        data = parse(data) || {};
        options = parse(options) || {};
        var all = num(options.all) === 1;
        var settings = data.settings || {};
        var cycles = all ? periodStarts(data.periods) : (cycleStarts || []);

        var rows = [];
        for (var i = 0; i < cycles.length; i++) {
            var cycle = num(cycles[i]);
            if (cycle > 0) {
                rows.push(computeCycle(cycle, data, storedRow(data.ovulations, cycle)));
            }
        }

        var status;
        if (num(settings.TTCModeKey) !== 1 || rows.length === 0) {
            status = 0;
        } else {
            status = all ? 2 : 1;
        }
        return answer({status: status, ovulations: rows});
    };

    /*
     * The user set the coverline and the ovulation day of one cycle by hand. A coverline of 0 or less (ovulation
     * day 0) drops the manual values, so the computed shift counts again. The master ovulation follows the moved
     * day unless a manual ovulation is marked; when the manual values are dropped it falls back on the stored
     * method dates (a master that came from the mucus or cervix peak is kept).
     */
    ttc.get_ovulation_with_coverline = function (ovulation, coverline, ovulationDate, options) {
        var stored = parse(ovulation) || {};
        var row = emptyRow(num(stored.cycle));
        for (var key in row) {
            if (row.hasOwnProperty(key) && stored.hasOwnProperty(key)) {
                row[key] = num(stored[key]);
            }
        }
        if (stored.id) {
            row.id = stored.id;
        }
        var oldManual = row.ov_temp_manual;
        if (num(coverline) > 0 && num(ovulationDate) > 0) {
            row.ov_temp_manual = num(ovulationDate);
            row.ov_temp_manual_coverline = Math.round(num(coverline) * 100) / 100;
        } else {
            row.ov_temp_manual = 0;
            row.ov_temp_manual_coverline = 0;
        }
        row.dirty = 0;

        var keptMaster = row.ov_master;
        var fromMethods = masterOvulation(row, 0, 0);
        if (fromMethods.date > 0 || (oldManual > 0 && keptMaster === oldManual)) {
            row.ov_master = fromMethods.date;
            row.ov_master_type = fromMethods.type;
        }
        return answer({status: row.cycle > 0 ? 1 : 0, ovulations: [row]});
    };

    return ttc;
})();
