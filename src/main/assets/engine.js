/*
 * The trip engine, run by Engine.kt in a JavaScriptSandbox isolate. It turns SensorHub's batches and
 * the person's taps into the flight's stage and the time each stage was reached (ph). Stages only go
 * forward, and every time comes from the batches, never from the clock. Plain ES5.
 */
var FTEngine = (function () {
    var ORDER = ['start', 'airport', 'boarded', 'taxi', 'air', 'landed'];
    var s = null; // {stage, ph, p0, low, airplane}

    function km(la1, lo1, la2, lo2) {
        var r = Math.PI / 180, dLa = (la2 - la1) * r, dLo = (lo2 - lo1) * r;
        var a = Math.pow(Math.sin(dLa / 2), 2) +
            Math.cos(la1 * r) * Math.cos(la2 * r) * Math.pow(Math.sin(dLo / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    function before(stage) { return ORDER.indexOf(s.stage) < ORDER.indexOf(stage); }

    function reach(stage, t, sure) {
        if (!before(stage)) return;
        s.stage = stage;
        s.ph[stage] = { t: t, sure: sure };
    }

    function snapshot() { return JSON.stringify({ stage: s.stage, ph: s.ph }); }

    function fix(g, origin) {
        if (origin && before('airport') && km(g.la, g.lo, origin.la, origin.lo) < 5) reach('airport', g.t, true);
        if (typeof g.spd !== 'number') return;
        if ((s.stage === 'airport' || s.stage === 'boarded') && g.spd >= 3 && g.spd <= 40) reach('taxi', g.t, true);
        if (before('air') && g.spd > 60) reach('air', g.t, true);
        else if (s.stage === 'air' && g.spd < 30) reach('landed', g.t, true);
    }

    var origin = null;

    return {
        version: '1.0',

        start: function (cfgJSON) {
            var c = JSON.parse(cfgJSON);
            origin = c.origin && typeof c.origin.la === 'number' ? c.origin : null;
            s = c.saved || { stage: 'start', ph: {}, p0: null, low: false, airplane: false };
            // what the trip already knows has no batch time yet; the first batch gives it one
            if (c.atOrigin) reach('airport', null, true);
            if (c.phase === 'air') reach('air', null, true);
            return snapshot();
        },

        feedJSON: function (batchJSON) {
            var b = JSON.parse(batchJSON), i, k;
            for (k in s.ph) if (s.ph[k].t === null) s.ph[k].t = b.t;
            var gps = b.gps || [], p = b.p || [];
            for (i = 0; i < gps.length; i++) fix(gps[i], origin);
            var air = !!(b.net && b.net.airplane);
            if (air && !s.airplane && s.stage === 'airport') reach('boarded', b.t, true);
            s.airplane = air;
            for (i = 0; i < p.length; i++) {
                var t = p[i][0], hPa = p[i][1];
                if (s.p0 === null) s.p0 = hPa;
                if (hPa <= s.p0 - 25) {
                    s.low = true;
                    reach('air', t, true);
                } else if (s.stage === 'air' && s.low && gps.length === 0 && Math.abs(hPa - s.p0) <= 5) {
                    reach('landed', t, false);
                }
            }
            return snapshot();
        },

        // "I have landed": the landing is sure, at the tap's time
        tap: function (nowSec) {
            if (!(s.ph.landed && s.ph.landed.sure)) {
                s.stage = 'landed';
                s.ph.landed = { t: nowSec, sure: true };
            }
            return snapshot();
        },

        saveJSON: function () { return JSON.stringify(s); }
    };
})();
