// Android steps that Maven lacks, run at generate-sources: AndroidX AARs on the class path, one aapt run for
// resources and R classes, merged assets with the generated data, and Robolectric's test config.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest

def base = project.basedir
def target = new File(project.build.directory)
def system = session.container.lookup(RepositorySystem)
def repoSession = new DefaultRepositorySystemSession(session.repositorySession)
repoSession.dependencyGraphTransformer = null
def repos = project.remoteProjectRepositories
def newer = { String a, String b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }
def fetch = { g, a, ext, v -> system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file }

// The whole closure of the listed libraries, the highest version of each; main wins over test.
def best = [:]
['main': 'compile', 'test': 'test'].each { kind, scope ->
    def roots = project.properties["aar.$kind"].trim().split(/\s+/).collect { new Dependency(new DefaultArtifact(it), 'compile') }
    def seen = new HashSet()
    def walk
    walk = { node ->
        def a = node.artifact
        if (a != null && !seen.add(a.toString())) return
        if (a != null) {
            def key = "$a.groupId:$a.artifactId"
            def old = best[key]
            if (old == null || newer(a.version, old.v)) best[key] = [v: a.version, s: old?.s ?: scope]
        }
        node.children.each { walk(it) }
    }
    walk(system.collectDependencies(repoSession, new CollectRequest(roots, null, repos)).root)
}
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
best.findAll { it.key.startsWith('androidx.lifecycle:') }.each { it.value.v = '2.8.7' }

def jarArtifact = { g, a, v, scope, File file ->
    def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scope, 'jar', null, handler)
    art.file = file
    art
}
def libs = []
def unpack = { g, a, v, File aar ->
    def dir = new File(target, "aar/$g-$a-$v")
    if (!dir.exists()) {
        new ZipFile(aar).withCloseable { zip ->
            zip.entries().each { e ->
                def f = new File(dir, e.name)
                if (e.directory) f.mkdirs() else { f.parentFile.mkdirs(); f.bytes = zip.getInputStream(e).bytes }
            }
        }
        // aapt 1 knows neither <id name=".."/> nor android:lStar (API 31).
        new File(dir, 'res').with { it.exists() ? it : dir }.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml') || !f.path.contains('/res/')) return
            def text = f.getText('UTF-8')
            def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr name="android:lStar"\s*\/>/, '').replaceAll(/android:lStar="[^"]*"/, '')
                .replaceAll(/<item name="android:lStar">[^<]*<\/item>/, '')
            if (fixed != text) f.write(fixed, 'UTF-8')
        }
    }
    libs << dir
    dir
}

def all = [:]
project.artifacts.each { all["$it.groupId:$it.artifactId"] = it }
best.each { key, info ->
    def (g, a) = key.split(':')
    if (all[key] && !newer(info.v, all[key].version)) return
    def packaging = (fetch(g, a, 'pom', info.v).getText('UTF-8') =~ /<packaging>(\w+)<\/packaging>/).with { it.find() ? it.group(1) : 'jar' }
    if (packaging == 'pom') return
    def art = new org.apache.maven.artifact.DefaultArtifact(g, a, info.v, info.s, packaging, null, handler)
    art.file = fetch(g, a, packaging, info.v)
    all[key] = art
}
def classpath = new LinkedHashSet()
all.values().each { art ->
    if (art.type != 'aar') { classpath << art; return }
    def dir = unpack(art.groupId, art.artifactId, art.version, art.file)
    classpath << jarArtifact(art.groupId, art.artifactId, art.version, art.scope, new File(dir, 'classes.jar'))
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { classpath << jarArtifact(art.groupId, "$art.artifactId-$it.name", art.version, art.scope, it) }
}
project.resolvedArtifacts = classpath
project.artifacts = classpath

// Assets: the committed ones plus the data that the generators in src/build make; Robolectric reads them from the
// resource package.
def assets = new File(target, 'assets')
new File(base, 'src/main/assets').eachFileRecurse { f ->
    if (f.file) { def to = new File(assets, f.path.substring("$base/src/main/assets/".length())); to.parentFile.mkdirs(); to.bytes = f.bytes }
}
['calendar': 'meta_divination.db', 'liuren': 'liuren/liuren720.json', 'liuyao': 'liuyao_palace_lines.json'].each { script, output ->
    if (new File(assets, output).exists()) return
    log.info("generating assets with ${script}.groovy")
    new GroovyShell(getClass().classLoader, new Binding(outDir: assets.path)).evaluate(new File(base, "src/build/${script}.groovy"))
}

// Resources: one aapt run over the app's and every library's res; R classes from its symbols.
def aaptDir = new File(target, 'aapt')
def rDir = new File(target, 'generated-sources/r')
aaptDir.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', "$base/src/main/AndroidManifest.xml", '-I', '/usr/share/android-framework-res/framework-res.apk',
    '-J', aaptDir.path, '--output-text-symbols', aaptDir.path, '-F', "$target/resources.ap_", '-A', assets.path, '-S', "$base/src/main/res"]
libs.each { if (new File(it, 'res').exists()) command += ['-S', "$it/res"] }
def proc = command.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed: $err")

def symbols = { File f -> f.readLines().findAll { it }.collect { (it =~ /^(\S+) (\w+) (\w+) (.*)$/)[0][1..4] } }
def values = [:]
symbols(new File(aaptDir, 'R.txt')).each { kind, type, name, value -> values["$type/$name"] = [kind, value] }
// Put android:lStar (0x01010647) back into the styleable that androidx.core reads it from.
def csl = values['styleable/ColorStateListItem']
if (csl) {
    def ids = { String v -> (v =~ /0x[0-9a-f]+/).collect { it } }
    def old = ids(csl[1])
    def sorted = (old + '0x01010647').sort { Long.decode(it) }
    values.findAll { it.key.startsWith('styleable/ColorStateListItem_') }.each { it.value[1] = sorted.indexOf(old[it.value[1] as int]).toString() }
    values['styleable/ColorStateListItem_android_lStar'] = ['int', sorted.indexOf('0x01010647').toString()]
    csl[1] = "{ ${sorted.join(', ')} }"
}
def writeR = { String pkg, List<String> keys ->
    def out = new StringBuilder("package $pkg;\npublic final class R {\n")
    keys.findAll { values[it] }.groupBy { it.split('/')[0] }.each { type, list ->
        out << "public static final class $type {\n"
        list.each { out << "public static ${values[it][0]} ${it.split('/')[1]} = ${values[it][1]};\n" }
        out << "}\n"
    }
    def file = new File(rDir, pkg.replace('.', '/') + '/R.java')
    file.parentFile.mkdirs()
    file.write((out << '}\n').toString(), 'UTF-8')
}
writeR('com.raldevan.paipan', values.keySet() as List)
libs.each { dir ->
    def r = new File(dir, 'R.txt')
    if (!r.exists() || r.length() == 0) return
    def pkg = (new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
    def keys = symbols(r).collect { "${it[1]}/${it[2]}" }
    if (keys.contains('styleable/ColorStateListItem')) keys << 'styleable/ColorStateListItem_android_lStar'
    writeR(pkg, keys.unique())
}
project.addCompileSourceRoot(rDir.path)
project.addCompileSourceRoot("$base/stubs")

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.raldevan.paipan
"""
