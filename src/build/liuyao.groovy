import groovy.json.JsonGenerator

// Trigrams in palace order; bits(t) is the trigram's lines bottom first, '1' yang.
def T = '乾兑离震巽坎艮坤', IMG = '天泽火雷风水山地', GW = '金金火木木水土土'
def NJ = ['子寅辰午申戌', '巳卯丑亥酉未', '卯丑亥酉未巳', '子寅辰午申戌', '丑亥酉未巳卯', '寅辰午申戌子', '辰午申戌子寅', '未巳卯丑亥酉']
def BR = '子丑寅卯辰巳午未申酉戌亥', BW = '水土木木土火火土金金土水', E = '木火土金水'
def QIN = ['兄弟', '子孙', '妻财', '官鬼', '父母']
def STAGE = ['本宫', '一世', '二世', '三世', '四世', '五世', '游魂', '归魂'], SHI = [6, 1, 2, 3, 4, 5, 4, 3]
// King Wen order as upper+lower trigram indices.
def KW = ('00 77 53 65 50 05 75 57 40 01 70 07 02 20 76 37 13 64 71 47 23 62 67 73 03 60 63 14 55 22 16 ' +
        '34 06 30 27 72 42 21 56 35 61 43 10 04 17 74 15 54 12 24 33 66 46 31 32 26 44 11 45 51 41 36 52 25').tokenize()
def bits = { int t -> Integer.toBinaryString(7 - t).padLeft(3, '0') }

def pal = [:]
(0..7).each { p ->
    def c = (bits(p) * 2).toList()
    def flip = { int i -> c[i] = c[i] == '1' ? '0' : '1' }
    (0..7).each { s ->
        if (s in 1..5) flip(s - 1)
        if (s == 6) flip(3)
        if (s == 7) (0..2).each(flip)
        pal[c.join()] = [p, s]
    }
}

def dir = new File(getClass().protectionDomain.codeSource.location.toURI()).parentFile
def texts = new File(dir, 'liuyao_classics.txt').readLines('UTF-8')*.tr(',.;?', '，。；？')*.tokenize('|')
def palaces = [], classics = []
KW.eachWithIndex { k, n ->
    int up = k[0].toInteger(), lo = k[1].toInteger()
    def code = bits(lo) + bits(up), t = texts[n]
    def name = up == lo ? T[up] + '为' + IMG[up] : IMG[up] + IMG[lo] + t[0]
    def (p, s) = pal[code]
    int shi = SHI[s], ying = (shi + 2) % 6 + 1
    palaces << [guaCode: code, name: name, palace: T[p], palaceStage: STAGE[s], lines: (0..5).collect { i ->
        def br = NJ[i < 3 ? lo : up][i], wx = BW[BR.indexOf(br)]
        [qin: QIN[(E.indexOf(wx) - E.indexOf(GW[p]) + 5) % 5], branch: br, wuXing: wx, isShi: i + 1 == shi, isYing: i + 1 == ying]
    }]
    classics << [guaCode: code, name: name, guaCi: t[1], yao: (0..5).collect { i ->
        def d = code[i] == '1' ? '九' : '六'
        [position: i == 0 ? '初' + d : i == 5 ? '上' + d : d + '二三四五'[i - 1], text: t[i + 2]]
    }]
}

def out = new File(outDir as String)
out.mkdirs()
def json = new JsonGenerator.Options().disableUnicodeEscaping().build()
new File(out, 'liuyao_palace_lines.json').write(json.toJson([hexagrams: palaces]), 'UTF-8')
new File(out, 'liuyao_classics.json').write(json.toJson([hexagrams: classics]), 'UTF-8')
