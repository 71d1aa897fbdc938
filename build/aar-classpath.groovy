// Maven resolves AAR dependencies (type aar) but puts none on a class path.
// This script (gmavenplus, phase initialize) extracts each AAR's classes.jar to
// target/aar/<groupId>/<artifactId>-<version>/classes.jar (with its R.txt, AndroidManifest.xml and
// res/) and sets four project properties used by the later plugins:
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
                z.entries().findAll { !it.directory && (it.name in ['R.txt', 'AndroidManifest.xml'] || it.name.startsWith('res/')) }.each { r ->
                    def out = new File(dir, r.name); out.parentFile.mkdirs()
                    out.withOutputStream { os -> os << z.getInputStream(r) }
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

// Resources: each AAR's res/ is linked with the app's src/main/res by Debian's aapt into one table
// (target/resources.ap_), with an R class per package (target/generated-sources/r), as an app build
// would merge them. Debian's aapt knows the framework of API 29 only, so two newer forms are rewritten
// in the extracted copies: <id name="x"/> becomes <item type="id" name="x"/>, and the API 31 attribute
// android:lStar is dropped from the styleables that list it.
def resDirs = []
def packages = [] as LinkedHashSet
outRoot.eachFileRecurse { f ->
    if (f.name != 'AndroidManifest.xml') return
    def m = (f.text =~ /package\s*=\s*"([^"]+)"/)
    if (m.find() && new File(f.parentFile, 'R.txt').exists()) packages << m.group(1)
    def res = new File(f.parentFile, 'res')
    if (res.isDirectory()) resDirs << res
}
resDirs.sort { it.path }.each { res ->
    res.eachFileRecurse(groovy.io.FileType.FILES) { x ->
        if (!x.name.endsWith('.xml') || !x.parentFile.name.startsWith('values')) return
        def t = x.text
        def u = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                 .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
        if (u != t) x.text = u
    }
}
def rOut = new File(project.build.directory, 'generated-sources/r'); rOut.mkdirs()
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
            '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
            '-S', new File(project.basedir, 'src/main/res').path] +
           resDirs.sort { it.path }.collectMany { ['-S', it.path] } +
           ['--extra-packages', packages.findAll { it != project.groupId }.join(':'),
            '-I', project.properties['android.jar'], '-J', rOut.path,
            '-F', new File(project.build.directory, 'resources.ap_').path]
def proc = aapt.execute()
def err = new StringBuffer(); proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
log.info("aapt: ${resDirs.size()} AAR res folders linked; R for ${packages.size()} packages under ${rOut}")

// Robolectric reads the merged manifest and the linked resources from this file on the test class path.
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${new File(project.basedir, 'src/main/AndroidManifest.xml').path}\n" +
        "android_resource_apk=${new File(project.build.directory, 'resources.ap_').path}\n" +
        "android_custom_package=${project.groupId}\n"
