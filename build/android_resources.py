#!/usr/bin/env python3
"""Android build step run by Maven before compiling: puts the classes of every AAR on the class
paths, makes R for the SDK's packages and every library package with resources, packages the
resources with Debian's aapt, and tells Robolectric where they are.

Usage: android_resources.py <target dir> <android-all jar>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1])
ANDROID_ALL = sys.argv[2]
FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, '000_core/src/main/AndroidManifest.xml')
PROJECT_RES = ['002_media/src/main/res', '004_payments/src/main/res', 'stubs/res']
# Packages whose R the SDK's own code and the stand-ins read
PROJECT_PACKAGES = ['co.raltania.sdk.media', 'co.raltania.sdk.payments', 'com.cashfree.pg.core']
APP_PACKAGE = 'co.raltania.sdk'

# Framework attributes newer than Debian's framework-res.apk (Android 10) that the libraries name;
# they and the libraries' @android:color/system_* colours get their real public ids, read from
# android-all.
NEWER_ATTRS = ['lStar']


def run_aapt(cmd):
    """Runs aapt; its warnings about the two framework tables' entry counts are expected."""
    done = subprocess.run(cmd, capture_output=True, text=True)
    if done.returncode != 0:
        sys.stderr.write(done.stdout + done.stderr)
        sys.exit(done.returncode)


def unpack_classes(aar, out):
    """Copies classes.jar and libs/*.jar of an AAR, unzipped, into a class output directory."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                jar = os.path.join(TARGET, 'aar-jar.tmp')
                with open(jar, 'wb') as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if not entry.endswith("/") and entry != "META-INF/MANIFEST.MF":
                            j.extract(entry, out)
                os.remove(jar)


def rewrite(text, path, macros):
    """Rewrites the AAPT2-only forms of an AAR's res/ file into what aapt understands."""
    for name, value in macros.items():
        text = text.replace('@macro/' + name, value)
    text = re.sub(r'<macro\b[^>]*>.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'<dimen\s+name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    if '/layout' in path:
        text = text.replace('"@id/', '"@+id/')
    return text


def copy_res(aar, out):
    """Unzips an AAR's res/ into out, rewritten; returns its package when it has resources."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read('AndroidManifest.xml').decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
        if not res:
            return None
        macros = {}
        for n in res:
            if n.endswith('.xml') and '/values' in n:
                for m in re.finditer(r'<macro\s+name="([^"]+)">(.*?)</macro>', z.read(n).decode(), re.S):
                    macros[m.group(1)] = m.group(2).strip()
        for n in res:
            dest = os.path.join(out, n[len('res/'):])
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            data = z.read(n)
            if n.endswith('.xml'):
                data = rewrite(data.decode(), n, macros).encode()
            with open(dest, 'wb') as f:
                f.write(data)
    return package


def framework_ids(res_dirs):
    """Public ids of the newer framework resources, from android-all's android.R classes."""
    colors = set()
    for d in res_dirs:
        for path in glob.glob(os.path.join(d, '**/*.xml'), recursive=True):
            with open(path, encoding='utf-8') as f:
                colors.update(re.findall(r'@android:color/(system_\w+)', f.read()))
    ids = {}
    for rtype, names in (('attr', NEWER_ATTRS), ('color', sorted(colors))):
        out = subprocess.run(['javap', '-constants', '-cp', ANDROID_ALL, 'android.R$' + rtype],
                             check=True, capture_output=True, text=True).stdout
        for name in names:
            value = re.search(r'\b%s = (-?\d+);' % re.escape(name), out).group(1)
            ids[(rtype, name)] = int(value) & 0xffffffff
    return ids


def newer_framework_apk(work, res_dirs):
    """A resource apk of package "android" holding just the newer framework resources."""
    base = os.path.join(work, 'framework-extra')
    shutil.rmtree(base, ignore_errors=True)
    os.makedirs(os.path.join(base, 'res/values'))
    with open(os.path.join(base, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    values = ['<resources>']
    for (rtype, name), rid in sorted(framework_ids(res_dirs).items(), key=lambda e: e[1]):
        if rtype == 'attr':
            values.append('    <attr name="%s" format="float"/>' % name)
        elif rtype == 'color':
            values.append('    <color name="%s">#ff000000</color>' % name)
        values.append('    <public type="%s" name="%s" id="0x%08x"/>' % (rtype, name, rid))
    values.append('</resources>')
    with open(os.path.join(base, 'res/values/values.xml'), 'w') as f:
        f.write('\n'.join(values) + '\n')
    apk = os.path.join(work, 'framework-extra.apk')
    run_aapt(['aapt', 'package', '-f', '-x', '-M', os.path.join(base, 'AndroidManifest.xml'),
                    '-S', os.path.join(base, 'res'), '-I', FRAMEWORK_RES, '-F', apk])
    return apk


def main():
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    work = os.path.join(TARGET, 'android')
    main_aars = sorted(glob.glob(os.path.join(TARGET, 'aar/main/*.aar')))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(TARGET, 'aar/test/*.aar')))
                 if os.path.basename(a) not in main_names]

    stamp = os.path.join(work, 'classes.stamp')
    if not os.path.exists(stamp) or not os.path.exists(classes):
        for aar in main_aars:
            unpack_classes(aar, classes)
        for aar in test_aars:
            unpack_classes(aar, test_classes)
        os.makedirs(work, exist_ok=True)
        open(stamp, 'w').close()

    res_root = os.path.join(work, 'aar-res')
    shutil.rmtree(res_root, ignore_errors=True)
    packages, res_dirs = [], []
    # Material first: where libraries name the same resource, the later ones give way
    for aar in sorted(main_aars, key=lambda a: (not os.path.basename(a).startswith('material'), a)):
        out = os.path.join(res_root, os.path.basename(aar)[:-len('.aar')])
        package = copy_res(aar, out)
        if package:
            packages.append(package)
            res_dirs.append(out)

    gen = os.path.join(TARGET, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(work, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST,
           '-I', newer_framework_apk(work, res_dirs), '-I', FRAMEWORK_RES, '-J', gen, '-F', apk,
           '--extra-packages', ':'.join(PROJECT_PACKAGES + packages)]
    for d in [os.path.join(ROOT, p) for p in PROJECT_RES] + res_dirs:
        if os.path.isdir(d):
            cmd += ['-S', d]
    # Test assets (the frames the view tests load), so that Robolectric's AssetManager serves them
    assets = os.path.join(ROOT, '002_media/src/test/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    run_aapt(cmd)

    config = os.path.join(test_classes, 'com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (MANIFEST, apk, APP_PACKAGE))


if __name__ == '__main__':
    main()
