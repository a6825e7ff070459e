#!/usr/bin/env python3
"""Maven helper (generate-sources): use AAR dependencies without the Android SDK.

Reads target/aars-main.txt and target/aars-test.txt (maven-dependency-plugin build-classpath,
includeTypes=aar, in Maven's resolution order), then:
  1. unpacks each AAR to target/aars/<file name>/ and its classes.jar + libs/*.jar into
     target/classes (compile scope) or target/test-classes (AARs only the tests use);
  2. merges the libraries' <application> children (components, <meta-data>) and permissions
     into the app manifest -> target/AndroidManifest.xml, with ${applicationId} replaced;
  3. runs aapt v1 once over app + library res/ against framework-res.apk:
     target/resources.ap_, target/R.txt and the app's R.java (target/generated-sources/r);
  4. writes an R.java for every library package: the names in its own R.txt, the ids from
     the app's R.txt (what Gradle does; much smaller than aapt --extra-packages);
  5. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
usage: aar.py BASEDIR TARGETDIR APP_PACKAGE FRAMEWORK_RES_APK
"""
import os, sys, zipfile, subprocess, xml.etree.ElementTree as ET

base, target, pkg, framework = sys.argv[1:5]
AND = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', AND[1:-1])
ET.register_namespace('tools', 'http://schemas.android.com/tools')
J = os.path.join


def listed(name):
    return [p for p in open(J(target, name)).read().strip().split(os.pathsep) if p]


def unpack_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if not (n.startswith('META-INF/MANIFEST') or n.endswith('module-info.class')):
                z.extract(n, dest)


main_aars, test_aars = listed('aars-main.txt'), listed('aars-test.txt')
libs = []  # (unpacked dir, package) in Maven's resolution order = resource priority
for aar in test_aars:
    d = J(target, 'aars', os.path.basename(aar)[:-4])
    stamp = d + '.done'
    if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
        zipfile.ZipFile(aar).extractall(d)
        classes = J(target, 'classes' if aar in main_aars else 'test-classes')
        jars = [J(d, 'classes.jar')]
        if os.path.isdir(J(d, 'libs')):
            jars += [J(d, 'libs', j) for j in sorted(os.listdir(J(d, 'libs'))) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                unpack_jar(jar, classes)
        open(stamp, 'w').close()
    if aar in main_aars:
        libs.append((d, ET.parse(J(d, 'AndroidManifest.xml')).getroot().get('package')))

# --- manifest merge (only what Robolectric and aapt need: components, meta-data, permissions)
root = ET.parse(J(base, 'src/main/AndroidManifest.xml')).getroot()
app = root.find('application')
key = lambda e: (e.tag, e.get(AND + 'name'))
seen = {key(e): e for e in list(root) + list(app)}
for d, lpkg in libs:
    lroot = ET.parse(J(d, 'AndroidManifest.xml')).getroot()
    lapp = lroot.find('application')
    for parent, elems in ((root, lroot.findall('uses-permission') + lroot.findall('permission')),
                          (app, list(lapp) if lapp is not None else [])):
        for e in elems:
            if (e.get(AND + 'name') or '').startswith('.'):
                e.set(AND + 'name', lpkg + e.get(AND + 'name'))
            if key(e) in seen:  # e.g. ComponentDiscoveryService: merge its <meta-data> children
                have = {key(c) for c in seen[key(e)]}
                seen[key(e)].extend(c for c in e if key(c) not in have)
            else:
                parent.append(e)
                seen[key(e)] = e
manifest = J(target, 'AndroidManifest.xml')
with open(manifest, 'w') as f:
    f.write(ET.tostring(root, encoding='unicode').replace('${applicationId}', pkg))

# --- one aapt run for the app and all libraries (first -S wins on duplicates)
gen, apk = J(target, 'generated-sources', 'r'), J(target, 'resources.ap_')
os.makedirs(gen, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
       '-M', manifest, '-I', framework, '-J', gen, '-F', apk, '--output-text-symbols', target]
for d in [J(base, 'src/main')] + [d for d, _ in libs]:
    if os.path.isdir(J(d, 'res')) and os.listdir(J(d, 'res')):
        cmd += ['-S', J(d, 'res')]
    if os.path.isdir(J(d, 'assets')):
        cmd += ['-A', J(d, 'assets')]
print(' '.join(cmd))
subprocess.run(cmd, check=True)

# --- R classes for the library packages: the library's R.txt names, the app's final ids
ids = {}
for line in open(J(target, 'R.txt')):
    kind, typ, name, val = line.rstrip('\n').split(' ', 3)
    ids[typ, name] = (kind, val)
done = {pkg}
for d, lpkg in libs:
    rtxt = J(d, 'R.txt')
    if lpkg in done or not os.path.exists(rtxt) or not os.path.getsize(rtxt):
        continue
    done.add(lpkg)
    classes = {}
    for line in open(rtxt):
        typ, name = line.split(' ', 3)[1:3]
        if (typ, name) in ids:  # a newer dependency may have dropped it; Gradle omits it too
            classes.setdefault(typ, []).append(name)
    out = J(gen, *lpkg.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w') as f:
        f.write('package %s;\npublic final class R {\n' % lpkg)
        for typ, names in classes.items():
            f.write('  public static final class %s {\n' % typ)
            f.writelines('    public static final %s %s = %s;\n' % (ids[typ, n][0], n, ids[typ, n][1]) for n in names)
            f.write('  }\n')
        f.write('}\n')
print('aar.py: %d AARs, R classes for %d packages' % (len(libs), len(done)))

# --- Robolectric build-system API: binary resources from the .ap_
props = J(target, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
os.makedirs(os.path.dirname(props), exist_ok=True)
with open(props, 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
            % (manifest, apk, pkg))
