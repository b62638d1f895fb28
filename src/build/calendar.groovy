import com.nlf.calendar.Lunar
import com.nlf.calendar.LunarMonth
import com.nlf.calendar.LunarYear
import com.nlf.calendar.Solar
import groovy.json.JsonGenerator
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

// lunar's Solar is Julian before 1582-10-15; java.time is proleptic Gregorian, so convert via the Julian day number.
def dir = new File(outDir as String)
dir.mkdirs()
def dbFile = new File(dir, 'meta_divination.db')
dbFile.delete()
def conn = new org.sqlite.JDBC().connect('jdbc:sqlite:' + dbFile.absolutePath, new Properties())
conn.autoCommit = false
def st = conn.createStatement()
st.executeUpdate('CREATE TABLE calendar_solar_term(gregorian_date TEXT PRIMARY KEY, lunar_month INTEGER, lunar_day INTEGER, is_leap_month INTEGER, year_branch TEXT, month_branch TEXT, day_branch TEXT, zi_hour_branch TEXT, solar_term TEXT)')
st.executeUpdate('CREATE TABLE solar_term(year INTEGER, solar_term_name TEXT, gregorian_datetime TEXT, jie_qi_type TEXT)')

@groovy.transform.CompileStatic
void put(java.sql.PreparedStatement ps, List row) {
    row.eachWithIndex { Object v, int i -> ps.setObject(i + 1, v) }
    ps.addBatch()
}

def jie = '立春惊蛰清明立夏芒种小暑立秋白露寒露立冬大雪小寒'
def fmt = DateTimeFormatter.ofPattern('yyyy-MM-dd HH:mm:ss')
def terms = new TreeMap()
def months = [:]
(999..2101).each { y ->
    def l = Lunar.fromYmd(y, 1, 1)
    l.jieQiTable.each { k, Solar s ->
        def name = l.convertJieQi(k)
        def t = LocalDateTime.ofEpochSecond(Math.round((s.julianDay - 2440587.5d) * 86400), 0, ZoneOffset.UTC).format(fmt)
        terms[t + name] = [t[0..3] as int, name, t, jie.indexOf(name) % 2 ? 'qi' : 'jie']
    }
    months[y] = new TreeMap(LunarYear.fromYear(y).months.collectEntries { [it.firstJulianDay as long, it] })
}
def ps = conn.prepareStatement('INSERT INTO solar_term VALUES(?,?,?,?)')
terms.values().each { put(ps, it) }
ps.executeBatch()

// As Lunar per day at noon (months from LunarYear of the Solar year, year by exact 立春, month by exact 节), but far faster.
def jies = terms.values().findAll { it[3] == 'jie' }
def termOn = terms.values().collectEntries { [it[2][0..9], it[1]] }
def jz = (0..59).collect { '甲乙丙丁戊己庚辛壬癸'[it % 10] + '子丑寅卯辰巳午未申酉戌亥'[it % 12] }
int n = 0, year = 0, k = 0
ps = conn.prepareStatement('INSERT INTO calendar_solar_term VALUES(?,?,?,?,?,?,?,?,?)')
def end = LocalDate.of(2100, 12, 31).toEpochDay()
for (long e = LocalDate.of(1000, 1, 1).toEpochDay(); e <= end; e++) {
    def date = LocalDate.ofEpochDay(e).toString()
    while (jies[n][2] <= date + ' 12:00:00') {
        k = jie.indexOf(jies[n][1]).intdiv(2)
        if (k == 0) year = jies[n][0]
        n++
    }
    long jd = e + 2440588
    def m = months[Solar.fromJulianDay(jd).year].floorEntry(jd)
    LunarMonth lm = m.value
    int d = (jd - 11) % 60
    put(ps, [date, Math.abs(lm.month), jd - m.key + 1, lm.leap ? 1 : 0, jz[(year - 4) % 60], jz[(12 * (year - 4) + 2 + k) % 60],
        jz[d], jz[d % 5 * 12], termOn[date] ?: ''])
    if (e % 5000 == 0) ps.executeBatch()
}
ps.executeBatch()
st.executeUpdate('CREATE INDEX idx_calendar_year_day ON calendar_solar_term(year_branch, day_branch)')
st.executeUpdate('CREATE INDEX idx_solar_term_datetime ON solar_term(gregorian_datetime)')
conn.commit()
conn.close()

def huangli = [:]
def first = LocalDate.of(LocalDate.now().year, 1, 1)
first.datesUntil(first.plusYears(2)).each { d ->
    def l = Solar.fromYmd(d.year, d.monthValue, d.dayOfMonth).lunar
    huangli[d.toString()] = [yi: l.dayYi.take(5), ji: l.dayJi.take(5)]
}
new File(dir, 'huangli_daily.json').setText(new JsonGenerator.Options().disableUnicodeEscaping().build().toJson(huangli), 'UTF-8')
