import groovy.json.JsonGenerator

// Elements 木0 火1 土2 金3 水4; a ke b when a overcomes b.
def Z = '子丑寅卯辰巳午未申酉戌亥', G = '甲乙丙丁戊己庚辛壬癸'
def JN = '贵人 螣蛇 朱雀 六合 勾陈 青龙 天空 白虎 太常 玄武 太阴 天后'.tokenize()
def LQ = ['兄弟', '子孙', '妻财', '官鬼', '父母']
def ZE = [4, 2, 0, 0, 2, 1, 1, 2, 3, 3, 2, 4], JG = [2, 4, 5, 7, 5, 7, 8, 10, 11, 1]
def GR = [1, 0, 11, 11, 1, 0, 1, 6, 5, 5], XING = [3, 10, 5, 0, 4, 8, 6, 1, 2, 9, 7, 11]
def ke = { int a, int b -> (a + 2) % 5 == b }
def pan = [:], yd = [:]

(0..59).each { d ->
    int g = d % 10, z = d % 12, ge = g.intdiv(2)
    boolean yang = g % 2 == 0
    (1..12).each { k ->
        def P = { int e -> (e + k - 1) % 12 }
        def under = { int b -> (b - k + 13) % 12 }
        int gp = under(GR[g]), dir = gp in [11, 0, 1, 2, 3, 4] ? 1 : -1
        def j1 = (0..11).collect { JN[Math.floorMod((it - gp) * dir, 12)] }
        def on = { int b -> j1[under(b)] }
        def lb = [JG[g], P(JG[g]), z, P(z)], ub = lb.collect(P)
        def le = [ge] + lb[1..3].collect { ZE[it] }
        def kz = (0..3).findAll { ke(le[it], ZE[ub[it]]) }.collect { ub[it] }.unique()
        def ks = (0..3).findAll { ke(ZE[ub[it]], le[it]) }.collect { ub[it] }.unique()
        // Returns [branch, 1 single | 2 知一 | 3 涉害].
        def sel = { List c ->
            if (c.size() == 1) return [c[0], 1]
            def b = c.findAll { it % 2 == g % 2 }
            if (b.size() == 1) return [b[0], 2]
            c = b ?: c
            // 涉害: harms suffered from the earth branches and lodged stems on the way home.
            def depth = { int x ->
                (0..<k - 1).sum(0) { i ->
                    int q = (under(x) + i) % 12
                    ([ZE[q]] + (0..9).findAll { JG[it] == q }.collect { it.intdiv(2) }).count { ke(it, ZE[x]) }
                }
            }
            int m = c.collect(depth).max()
            c = c.findAll { depth(it) == m }
            for (r in [2, 0, 1]) {
                def t = c.findAll { under(it) % 3 == r }
                if (t) { c = t; break }
            }
            [c.size() == 1 ? c[0] : yang ? ub[0] : ub[2], 3]
        }
        Integer c1, c2, c3
        String ct
        if (k == 1) {
            boolean a = yang || kz || ks
            c1 = a ? ub[0] : z
            c2 = XING[c1]
            if (c2 == c1) c2 = a ? z : ub[0]
            if (c2 == c1) c2 = (c1 + 6) % 12
            c3 = XING[c2]
            if (c3 == c2 || c3 == c1) c3 = (c2 + 6) % 12
            ct = '伏吟课'
        } else if (k == 7 && !kz && !ks) {
            (c1, c2, c3) = [[2, 11, 8, 5][z % 4], ub[2], ub[0]]
            ct = '返吟课'
        } else if (kz || ks) {
            def (x, t) = sel(kz ?: ks)
            c1 = x
            ct = k == 7 ? '返吟课' : [kz ? '重审课' : '元首课', '知一课', '涉害课'][t - 1]
        } else if (JG[g] == z) {
            (c1, c2, c3) = [yang ? (ub[0] + 2) % 12 : (ub[3] + 10) % 12, ub[0], ub[0]]
            ct = '八专课'
        } else {
            def a = ub.findAll { ke(ZE[it], ge) }.unique(), b = ub.findAll { ke(ge, ZE[it]) }.unique()
            if (a || b) {
                c1 = sel(a ?: b)[0]
                ct = '遥克课'
            } else if ((0..3).collect { [lb[it], ub[it]] }.unique().size() == 4) {
                (c1, c2, c3) = yang ? [P(9), ub[2], ub[0]] : [under(9), ub[0], ub[2]]
                ct = '昴星课'
            } else {
                (c1, c2, c3) = [yang ? P(JG[(g + 5) % 10]) : (z + 4) % 12, ub[0], ub[0]]
                ct = '别责课'
            }
        }
        if (c2 == null) (c2, c3) = [P(c1), P(P(c1))]
        int xs = Math.floorMod(z - g, 12)
        def sc = [c1, c2, c3].collect { int b ->
            int s = (b - xs + 12) % 12
            [lq: LQ[(ZE[b] - ge + 5) % 5], gz: (s < 10 ? G[s] : '') + Z[b], j1: on(b)]
        }
        def ch = { List l -> l.collect { Z[it] } }
        def key = "${G[g]}${Z[z]}_$k".toString()
        pan[key] = [pan: ch((0..11).collect(P)), j1: j1, sk: [sh: ch(lb), xi: ch(ub), j1: ub.collect(on)], sc: sc]
        yd[key] = [ct: ct]
    }
}

def dir = new File(outDir, 'liuren')
dir.mkdirs()
def json = new JsonGenerator.Options().disableUnicodeEscaping().build()
new File(dir, 'liuren720.json').setText(json.toJson(pan), 'UTF-8')
new File(dir, 'yuding.json').setText(json.toJson(yd), 'UTF-8')
