// Maven resolves AAR dependencies (type aar) but puts none on a class path.
// This script (gmavenplus, phase initialize) extracts each AAR's classes.jar to
// target/aar/<groupId>/<artifactId>-<version>/classes.jar (with its R.txt and AndroidManifest.xml)
// and sets three project properties used by the later plugins:
//   aar.classpath        all those classes.jar, joined with the path separator
//   aar.classpath.commas the same, comma-separated (for surefire additionalClasspathElements)
//   kotlin.compile.classpath  target/classes + the compile/provided/system jars and AARs
//   kotlin.test.classpath     target/test-classes + target/classes + every jar and AAR
import java.util.zip.ZipFile

def outRoot = new File(project.build.directory, 'aar')
def aarJars = []
def compileJars = []
def testJars = []
project.artifacts.each { a ->
    if (a.file == null) return
    boolean main = a.scope in ['compile', 'provided', 'system']
    if (a.type == 'aar') {
        def dir = new File(outRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
        def jar = new File(dir, 'classes.jar')
        if (!jar.exists() || jar.lastModified() < a.file.lastModified()) {
            dir.mkdirs()
            new ZipFile(a.file).withCloseable { z ->
                def e = z.getEntry('classes.jar')
                if (e != null) jar.withOutputStream { os -> os << z.getInputStream(e) }
                else new java.util.jar.JarOutputStream(new FileOutputStream(jar)).close()
                ['R.txt', 'AndroidManifest.xml'].each { nm ->
                    def r = z.getEntry(nm)
                    if (r != null) new File(dir, nm).withOutputStream { os -> os << z.getInputStream(r) }
                }
            }
        }
        aarJars << jar.path
        testJars << jar.path
        if (main) compileJars << jar.path
    } else if (a.artifactHandler.addedToClasspath) {
        testJars << a.file.path
        if (main) compileJars << a.file.path
    }
}
def sep = File.pathSeparator
def cp = [project.build.outputDirectory] + compileJars
project.properties.setProperty('aar.classpath', aarJars.join(sep))
project.properties.setProperty('aar.classpath.commas', aarJars.join(','))
project.properties.setProperty('kotlin.compile.classpath', cp.join(sep))
project.properties.setProperty('kotlin.test.classpath', ([project.build.testOutputDirectory, project.build.outputDirectory] + testJars).join(sep))
log.info("aar-classpath: ${aarJars.size()} AAR classes.jar under ${outRoot}; compile class path has ${cp.size()} entries")

// R classes of the AARs: an AAR's classes.jar holds no R class, and its R.txt holds 0x0 placeholders
// (the app build assigns the ids). Code such as androidx.customview.poolingcontainer.R$id is needed
// at run time (Robolectric), and View.setTag keys must look like app resource ids (0x7f......).
// So: give every (type, name) over all AARs one id 0x7fTTNNNN, as an app's merged R would, and write
// R.java per AAR package. Styleable arrays are filled with the attr ids (0 for android: attrs).
// These ids are NOT linked to any resource table: looking a resource up by them fails.
def rOut = new File(project.build.directory, 'generated-sources/aar-r')
def entries = [:].withDefault { [:] as LinkedHashMap }  // pkg -> ("type name" -> [jtype, type, name, value])
def ids = [:].withDefault { new TreeSet() }             // type -> names
outRoot.eachFileRecurse { f ->
    if (f.name != 'R.txt') return
    def man = new File(f.parentFile, 'AndroidManifest.xml')
    if (!man.exists()) return
    def m = (man.text =~ /package\s*=\s*"([^"]+)"/)
    if (!m.find()) return
    def pkg = m.group(1)
    f.eachLine { line ->
        def p = line.trim().split(/\s+/, 4)
        if (p.size() < 4) return
        entries[pkg].put(p[1] + ' ' + p[2], p as List)
        if (p[1] != 'styleable') ids[p[1]] << p[2]
    }
}
def idOf = [:]
ids.keySet().sort().eachWithIndex { type, ti ->
    ids[type].eachWithIndex { name, ni -> idOf[type + ' ' + name] = String.format('0x7f%02x%04x', ti + 1, ni) }
}
entries.each { pkg, es ->
    if (pkg == project.groupId) return
    // styleable arrays: index entries "int styleable Foo_bar N" give the attr at position N
    def arrays = [:]
    es.values().findAll { it[0] == 'int[]' }.each { arrays[it[2]] = new String[it[3].count(',') + (it[3].contains('0x') ? 1 : 0)] }
    es.values().findAll { it[0] == 'int' && it[1] == 'styleable' }.each { e ->
        def arr = arrays.keySet().findAll { e[2].startsWith(it + '_') }.max { it.length() }
        if (arr == null) return
        def attr = e[2].substring(arr.length() + 1)
        def idx = e[3] as int
        if (idx < arrays[arr].length) arrays[arr][idx] = attr.startsWith('android_') ? '0' : (idOf['attr ' + attr] ?: '0')
    }
    def byType = [:].withDefault { [] }
    es.values().each { e ->
        def (jt, type, name, value) = e
        if (jt == 'int[]') byType[type] << "public static int[] ${name} = { ${arrays[name].collect { it ?: '0' }.join(', ')} };"
        else if (type == 'styleable') byType[type] << "public static int ${name} = ${value};"
        else byType[type] << "public static int ${name} = ${idOf[type + ' ' + name]};"
    }
    def dir = new File(rOut, pkg.replace('.', '/')); dir.mkdirs()
    def sb = new StringBuilder("package ${pkg};\n\n/** Generated by build/aar-classpath.groovy from the AAR's R.txt; ids are not linked to resources. */\npublic final class R {\n    private R() {}\n")
    byType.each { type, decls ->
        sb << "    public static final class ${type} {\n        private ${type}() {}\n"
        decls.each { sb << "        " << it << "\n" }
        sb << "    }\n"
    }
    sb << "}\n"
    def out = new File(dir, 'R.java')
    if (!out.exists() || out.text != sb.toString()) out.text = sb.toString()
}
log.info("aar-classpath: R.java for ${entries.size()} AAR packages under ${rOut}")

// Kotlin sources: src/main/java copied to target/kotlin-src, less the files named in
// build/excluded-sources.txt (one path under src/main/java per line), which do not compile yet.
def srcRoot = new File(project.basedir, 'src/main/java')
def ktOut = new File(project.build.directory, 'kotlin-src')
def excludedList = new File(project.basedir, 'build/excluded-sources.txt')
def excluded = excludedList.exists() ? excludedList.readLines()*.trim().findAll { it && !it.startsWith('#') } as Set : [] as Set
ktOut.deleteDir()
int copied = 0
srcRoot.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = srcRoot.toPath().relativize(f.toPath()).toString()
    if (rel in excluded) return
    def out = new File(ktOut, rel); out.parentFile.mkdirs(); out.bytes = f.bytes; copied++
}
log.info("kotlin-src: ${copied} files copied, ${excluded.size()} left out (build/excluded-sources.txt)")
