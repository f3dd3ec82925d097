// Tests of the TTC page scripts (src/main/assets/ttc), which Robolectric's WebView does not run.
// Run: node --test src/test/js/ttc.test.js
// The scripts are loaded as the WebView loads them (page.js), into one global scope with a fake Android bridge, and
// called with the very text TTCWebView / ChartWebView put after "javascript:" (arguments joined by their toString()).
const test = require('node:test');
const assert = require('node:assert');
const { loadPage } = require('./page');

// ArrayList<Integer>.toString()
const javaList = (list) => '[' + list.join(', ') + ']';

const START = 20240101;
const NEXT = 20240129;

function addDays(yyyymmdd, days) {
    const d = new Date(Date.UTC(Math.floor(yyyymmdd / 10000), Math.floor(yyyymmdd / 100) % 100 - 1, yyyymmdd % 100));
    d.setUTCDate(d.getUTCDate() + days);
    return d.getUTCFullYear() * 10000 + (d.getUTCMonth() + 1) * 100 + d.getUTCDate();
}

// one cycle: 14 low temperatures, then a rise of about 0.4 C from cycle day 15 (20240115)
const LOWS = [36.4, 36.3, 36.35, 36.4, 36.3, 36.45, 36.4, 36.35, 36.3, 36.4, 36.5, 36.35, 36.4, 36.45];
const HIGHS = [36.8, 36.85, 36.9, 36.85, 36.9, 36.95, 36.9, 36.85, 36.9, 36.8, 36.85, 36.9, 36.8, 36.75];

// a note as NewDatabaseUtilities.processTTCDataCursor builds it (other_data keys plus id, date, temp, cervix)
function note(day, fields) {
    return Object.assign({ id: day + 1, yyyymmdd: addDays(START, day), temp: 0, cm: 0, co_position: 0, co_texture: 0,
        co_opening: 0 }, fields);
}

function temperatureNotes(temps) {
    return temps.map((t, day) => note(day, { temp: t }));
}

function data(notes, extra) {
    return Object.assign({
        periods: [{ id: 1, yyyymmdd: START, period_type: 0 }, { id: 2, yyyymmdd: NEXT, period_type: 0 }],
        moods: [], symptoms: [], pills: [],
        settings: { TTCModeKey: 1, TempUnitKey: '0', BBTTTCMethodKey: '1', OPKTTCMethodKey: '1', CMTTCMethodKey: '1',
            COTTCMethodKey: '1', FMTTCMethodKey: '0', FERNTTCMethodKey: '0', OVWTTCMethodKey: '0', AITTCMethodKey: '0',
            IUITTCMethodKey: '0', IVFTTCMethodKey: '0', TTCPredictUsingLutealKey: '0' },
        ovulations: [],
        notes,
    }, extra);
}

function withSettings(d, settings) {
    d.settings = Object.assign({}, d.settings, settings);
    return d;
}

// runs TTCModule.get_ovulations as TTCOvulationsUpdateManager.sendNotesForEvaluation does; returns the answer
function ovulations(d, cycles = [START], all = 0) {
    const page = loadPage(['ttc.js']);
    page.call('TTCModule.get_ovulations', [javaList(cycles), JSON.stringify(d), JSON.stringify({ platform: 'android', all })]);
    const answers = page.answers('set_ovulations');
    assert.strictEqual(answers.length, 1);
    return JSON.parse(answers[0][1]);
}

test('a temperature rise over the coverline gives the ovulation, its coverline and the master ovulation', () => {
    const result = ovulations(data(temperatureNotes(LOWS.concat(HIGHS))));
    assert.strictEqual(result.status, 1);
    assert.strictEqual(result.ovulations.length, 1);
    const row = result.ovulations[0];
    assert.deepStrictEqual(Object.keys(row).sort(), ['cycle', 'dirty', 'ov_ferning', 'ov_fm', 'ov_manual', 'ov_master',
        'ov_master_type', 'ov_opk', 'ov_temp', 'ov_temp_coverline', 'ov_temp_manual', 'ov_temp_manual_coverline',
        'ov_temp_type', 'ov_watch']);
    assert.strictEqual(row.cycle, START);
    assert.strictEqual(row.ov_temp, 20240114);          // the last low day before the shift
    assert.strictEqual(row.ov_temp_coverline, 36.55);   // just above the highest of the six lows (36.5)
    assert.strictEqual(row.ov_temp_type, 1);            // standard rule: third high >= 0.2 above
    assert.strictEqual(row.ov_master, 20240114);
    assert.strictEqual(row.ov_master_type, 2);
    assert.strictEqual(row.dirty, 0);
});

test('the temperature rules: fourth-day exception, unconfirmed shift, disregarded readings', () => {
    // third high only 0.15 above the highest low: a fourth high confirms it (ov_temp_type 2)
    const small = LOWS.concat([36.6, 36.6, 36.65, 36.6]);
    let row = ovulations(data(temperatureNotes(small))).ovulations[0];
    assert.strictEqual(row.ov_temp, 20240114);
    assert.strictEqual(row.ov_temp_type, 2);

    // ... and without the fourth high there is no shift yet
    row = ovulations(data(temperatureNotes(LOWS.concat([36.6, 36.6, 36.65])))).ovulations[0];
    assert.strictEqual(row.ov_temp, 0);
    assert.strictEqual(row.ov_master, 0);

    // a disregarded fever reading is not one of the six lows
    const notes = temperatureNotes(LOWS.concat(HIGHS));
    notes[12] = note(12, { temp: 37.5, temp_disregarded: 1 });
    row = ovulations(data(notes)).ovulations[0];
    assert.strictEqual(row.ov_temp, 20240114);
    assert.strictEqual(row.ov_temp_coverline, 36.55);

    // fewer than six low readings before the rise: nothing is confirmed
    row = ovulations(data(temperatureNotes([36.3, 36.4, 36.8, 36.9, 36.9, 36.9]))).ovulations[0];
    assert.strictEqual(row.ov_temp, 0);
});

test('a positive OPK gives the ovulation the day after; the temperature shift stays the master', () => {
    const notes = [note(10, { ttc_opk: 1 }), note(11, { ttc_opk: 1 }), note(12, { ttc_opk: 2 }), note(13, { ttc_opk: 2 })];
    let row = ovulations(data(notes)).ovulations[0];
    assert.strictEqual(row.ov_opk, 20240114);
    assert.strictEqual(row.ov_master, 20240114);
    assert.strictEqual(row.ov_master_type, 3);

    const both = temperatureNotes(LOWS.concat(HIGHS));
    both[9].ttc_opk = 2;                                  // positive on 20240110
    row = ovulations(data(both)).ovulations[0];
    assert.strictEqual(row.ov_opk, 20240111);
    assert.strictEqual(row.ov_master, 20240114);         // the temperature shift comes first
    assert.strictEqual(row.ov_master_type, 2);

    // a method that is turned off does not count
    row = ovulations(withSettings(data(notes), { OPKTTCMethodKey: '0' })).ovulations[0];
    assert.strictEqual(row.ov_opk, 0);
    assert.strictEqual(row.ov_master, 0);
});

test('cervical mucus and cervix peaks, monitor, watch and ferning readings', () => {
    const mucus = [1, 2, 3, 4, 5, 5, 3].map((cm, i) => note(8 + i, { cm }));
    let row = ovulations(data(mucus)).ovulations[0];
    assert.strictEqual(row.ov_master, 20240114);         // last egg white day, confirmed by creamy after it
    assert.strictEqual(row.ov_master_type, 7);

    row = ovulations(data(mucus.slice(0, 6))).ovulations[0];
    assert.strictEqual(row.ov_master, 0);                // still fertile: not confirmed yet

    const cervix = [[1, 1], [2, 2], [3, 3], [3, 3], [2, 1]].map(([p, o], i) => note(10 + i, { co_position: p, co_opening: o }));
    row = ovulations(data(cervix)).ovulations[0];
    assert.strictEqual(row.ov_master, 20240114);
    assert.strictEqual(row.ov_master_type, 8);

    const devices = [note(11, { ttc_fm: 2, ttc_ovw: 2, ttc_ferning: 2 }), note(12, { ttc_fm: 3, ttc_ovw: 3, ttc_ferning: 3 }),
        note(13, { ttc_fm: 3, ttc_ovw: 2, ttc_ferning: 3 }), note(14, { ttc_fm: 1, ttc_ovw: 1, ttc_ferning: 1 })];
    row = ovulations(withSettings(data(devices), { FMTTCMethodKey: '1', OVWTTCMethodKey: '1', FERNTTCMethodKey: '1' })).ovulations[0];
    assert.strictEqual(row.ov_fm, 20240114);             // day after the first peak
    assert.strictEqual(row.ov_watch, 20240113);          // the watch's peak day
    assert.strictEqual(row.ov_ferning, 20240114);        // last day of full ferning
    assert.strictEqual(row.ov_master, 20240114);
    assert.strictEqual(row.ov_master_type, 4);
});

test('a manual ovulation wins, a moved coverline is kept, and only the cycle dates count', () => {
    const d = data(temperatureNotes(LOWS.concat(HIGHS)));
    d.periods.push({ id: 3, yyyymmdd: 20240116, period_type: 4 });
    d.ovulations = [{ id: 7, cycle: START, ov_master: 20240115, ov_temp: 20240114, ov_temp_coverline: 36.55,
        ov_temp_manual: 20240115, ov_temp_manual_coverline: 36.6, dirty: 1 }];
    const row = ovulations(d).ovulations[0];
    assert.strictEqual(row.ov_manual, 20240116);
    assert.strictEqual(row.ov_master, 20240116);
    assert.strictEqual(row.ov_master_type, 1);
    assert.strictEqual(row.ov_temp_manual, 20240115);
    assert.strictEqual(row.ov_temp_manual_coverline, 36.6);
    assert.strictEqual(row.id, 7);

    // notes of the next cycle do not move this cycle's ovulation
    const next = data(temperatureNotes(LOWS).concat(HIGHS.map((t, i) => note(28 + i, { temp: t }))));
    assert.strictEqual(ovulations(next).ovulations[0].ov_temp, 0);
});

test('status: 2 recomputes every cycle, 0 when TTC is off or nothing is asked', () => {
    let result = ovulations(data(temperatureNotes(LOWS.concat(HIGHS))), [], 1);
    assert.strictEqual(result.status, 2);
    assert.deepStrictEqual(result.ovulations.map((r) => r.cycle), [START, NEXT]);

    result = ovulations(withSettings(data([]), { TTCModeKey: 0 }));
    assert.strictEqual(result.status, 0);

    result = ovulations(data([]), []);
    assert.strictEqual(result.status, 0);
    assert.strictEqual(result.ovulations.length, 0);
});

test('moving the coverline sets the manual ovulation; a coverline of 0 gives back the computed one', () => {
    // as ActivityTTCChartSettingsMoveCoverline sends TTCOvulation.getJSONObject()
    const stored = { id: 3, cycle: START, ov_master: 20240114, ov_temp: 20240114, ov_temp_coverline: 36.55,
        ov_temp_type: 1, ov_temp_manual: 0, ov_temp_manual_coverline: 0, ov_watch: 0, ov_fm: 0, ov_ferning: 0,
        ov_opk: 20240112, ov_manual: 0, dirty: 0 };
    let page = loadPage(['ttc.js']);
    page.call('TTCModule.get_ovulation_with_coverline', [JSON.stringify(stored), '36.7', '20240116',
        JSON.stringify({ platform: 'android', all: 0 })]);
    let result = JSON.parse(page.answers('set_ovulations')[0][1]);
    assert.strictEqual(result.status, 1);
    let row = result.ovulations[0];
    assert.strictEqual(row.ov_temp_manual, 20240116);
    assert.strictEqual(row.ov_temp_manual_coverline, 36.7);
    assert.strictEqual(row.ov_master, 20240116);
    assert.strictEqual(row.ov_master_type, 2);
    assert.strictEqual(row.ov_temp, 20240114);

    page = loadPage(['ttc.js']);
    page.call('TTCModule.get_ovulation_with_coverline', [JSON.stringify(row), '0.0', '0', '{"platform":"android","all":0}']);
    row = JSON.parse(page.answers('set_ovulations')[0][1]).ovulations[0];
    assert.strictEqual(row.ov_temp_manual, 0);
    assert.strictEqual(row.ov_temp_manual_coverline, 0);
    assert.strictEqual(row.ov_master, 20240114);
});

test('the TTC chart draws the cycle, reports it loaded and hands out its image pages', () => {
    const d = data(temperatureNotes(LOWS.concat(HIGHS)).map((n, i) => Object.assign(n, { intimate: i === 12 ? 1 : 0 })));
    d.ovulations = [{ cycle: START, ov_master: 20240114, ov_temp: 20240114, ov_temp_coverline: 36.55 }];
    const page = loadPage(['ttc.js', 'ttc_chart.js']);
    page.call('TTCModule.load_chart', [javaList([START]), JSON.stringify(d),
        JSON.stringify({ platform: 'android', kind: 'ttc', mode: 'continuous', start_chart_on: 0, fixed_height: false })]);
    assert.strictEqual(page.answers('chart_loaded').length, 1);
    assert.strictEqual(page.canvas.width, 46 + 28 * 28 + 10);        // 28 days of the cycle
    const arcs = page.canvas.calls.filter((c) => c[0] === 'arc');
    assert.strictEqual(arcs.length, 28);                              // one dot a temperature
    assert.ok(page.canvas.calls.some((c) => c[0] === 'setLineDash'));   // the coverline

    page.call('TTCModule.get_chart_images_count', ['{"platform":"android"}']);
    const count = Number(page.answers('set_chart_images_count')[0][1]);
    assert.strictEqual(count, Math.ceil(page.canvas.width / 360));
    page.call('TTCModule.get_chart_image', ['0', '{"platform":"android"}']);
    assert.match(page.answers('set_chart_image')[0][1], /^data:image\/png;base64,/);
});

test('the other charts draw their notes and ask for more cycles at the left end', () => {
    const page = loadPage(['ttc.js', 'ttc_chart.js']);
    const d = data([{ yyyymmdd: 20240103, symptoms: '3:2,5:1' }, { yyyymmdd: 20240104, symptoms: '3:1' }]);
    d.periods.unshift({ id: 0, yyyymmdd: 20231201, period_type: 0 });
    const options = { platform: 'android', mode: 'continuous', max_date_today: false, fixed_height: true,
        kind: 'symptoms', start_chart_on: 0, y_labels_map: { 0: 'None', 1: 'Light', 2: 'Medium', 3: 'Heavy' },
        symptoms_to_show: [3], symptoms_colors_map: { 3: '#117bab', 5: '#ff0000' } };
    page.call('TTCModule.load_chart', [javaList([START, NEXT]), JSON.stringify(d), JSON.stringify(options)]);
    assert.strictEqual(page.answers('chart_loaded').length, 1);
    assert.strictEqual(page.canvas.calls.filter((c) => c[0] === 'arc').length, 2);

    // ChartWebView.updateSymptomChart puts the id in bare
    page.call('chart.show_symptom', ['5']);
    assert.strictEqual(page.canvas.calls.filter((c) => c[0] === 'arc').length, 2 + 3);

    page.scroller.scrollLeft = 0;
    page.call('chart.onScroll', []);
    assert.deepStrictEqual(page.answers('left_end_of_chart_reached'), [['left_end_of_chart_reached', '20240101', '20240129']]);
});
