#!/usr/bin/env python3
"""Resource step of the build (run by Maven at generate-sources).

1. unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,all}: their classes.jar and
   libs/*.jar go into target/classes (test-only AARs into target/test-classes);
2. rewrites the AARs' resources so that Debian's aapt (API 29) reads them;
3. compiles src/main/res with them into target/resources.ap_ and writes the R classes: the app's with every
   symbol, each AAR package's with its own symbols;
4. writes com/android/tools/test_config.properties, through which Robolectric finds the resources.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
T = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(BASE, 'target')
APP_PACKAGE = 'com.renroren.obnovan'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')


def aars(folder):
    d = os.path.join(T, 'aars', folder)
    return sorted(f for f in os.listdir(d) if f.endswith('.aar')) if os.path.isdir(d) else []


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
        for j in jars:
            with z.open(j) as f, zipfile.ZipFile(f) as jz:
                for n in jz.namelist():
                    if n.endswith('/') or re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$', n):
                        continue
                    dest = os.path.join(out, n)
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    with open(dest, 'wb') as o:
                        o.write(jz.read(n))


def version_of(folder):
    m = re.search(r'-v(\d+)(-|$)', folder)
    return int(m.group(1)) if m else 0


def rewrite_res(src, dst, macros):
    """Copies one AAR's res folder with the mechanical rewrites that aapt needs."""
    only_new = {}  # (type, name) declared only in -v30+ folders
    for folder in os.listdir(src):
        if folder.startswith('values'):
            for f in os.listdir(os.path.join(src, folder)):
                t = open(os.path.join(src, folder, f), encoding='utf-8').read()
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', t):
                    macros[m.group(1)] = m.group(2)
    kept = set()
    for folder in sorted(os.listdir(src)):
        fsrc = os.path.join(src, folder)
        rtype = folder.split('-')[0]
        skip = version_of(folder) >= 30
        for f in sorted(os.listdir(fsrc)):
            text = open(os.path.join(fsrc, f), 'rb').read()
            if rtype != 'values':
                key = (rtype, f.split('.')[0])
                if skip:
                    only_new.setdefault(key, (folder, f, text))
                    continue
                kept.add(key)
                if f.endswith('.xml'):
                    t = text.decode('utf-8')
                    t = re.sub(r'"@id/', '"@+id/', t)
                    t = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), t)
                    text = t.encode('utf-8')
            else:
                t = text.decode('utf-8')
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', t):
                    macros[m.group(1)] = m.group(2)
                t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
                t = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), t)
                t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
                t = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', t)
                t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', t)
                t = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', t)
                t = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', t)
                t = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', t)
                if skip:
                    for m in re.finditer(r'<(\w+) name="([^"]+)"', t):
                        only_new.setdefault((m.group(1), m.group(2)), None)
                    continue
                for m in re.finditer(r'<(\w+)(?: type="(\w+)")? name="([^"]+)"', t):
                    kept.add((m.group(2) or m.group(1), m.group(3)))
                text = t.encode('utf-8')
            os.makedirs(os.path.join(dst, folder), exist_ok=True)
            open(os.path.join(dst, folder, f), 'wb').write(text)
    # neutral stand-ins for what exists only in -v30+ folders
    extra = []
    for (rtype, name), v in only_new.items():
        if (rtype, name) in kept:
            continue
        if v is not None:
            folder, f, text = v
            base = folder.split('-')[0]
            os.makedirs(os.path.join(dst, base), exist_ok=True)
            if f.endswith('.xml') and base in ('drawable', 'color', 'anim', 'animator', 'interpolator'):
                stand_in = {'drawable': '<shape xmlns:android="http://schemas.android.com/apk/res/android"/>',
                            'color': '<selector xmlns:android="http://schemas.android.com/apk/res/android"/>'}
                open(os.path.join(dst, base, f), 'w').write(stand_in.get(base, text.decode('utf-8')))
            continue
        if rtype in ('color',):
            extra.append('<color name="%s">#00000000</color>' % name)
        elif rtype in ('dimen',):
            extra.append('<dimen name="%s">0dp</dimen>' % name)
        elif rtype in ('bool',):
            extra.append('<bool name="%s">false</bool>' % name)
        elif rtype in ('integer',):
            extra.append('<integer name="%s">0</integer>' % name)
        elif rtype in ('string',):
            extra.append('<string name="%s"></string>' % name)
        elif rtype in ('style',):
            extra.append('<style name="%s"/>' % name)
    if extra:
        os.makedirs(os.path.join(dst, 'values'), exist_ok=True)
        open(os.path.join(dst, 'values', 'zz_stand_ins.xml'), 'w').write(
            '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(extra) + '\n</resources>\n')


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { ... }'."""
    out = []
    for line in open(path):
        parts = line.strip().split(' ', 3)
        if len(parts) == 4:
            out.append(parts)
    return out


def write_r(package, symbols, values, out_dir, final):
    by_type = {}
    for kind, rtype, name, _ in symbols:
        by_type.setdefault(rtype, {})[name] = kind
    lines = ['/* Written by build/resources.py from aapt\'s R.txt. */', 'package %s;' % package, '',
             'public final class R {']
    mod = 'public static final' if final else 'public static'
    for rtype in sorted(by_type):
        lines.append('  public static final class %s {' % rtype)
        for name in sorted(by_type[rtype]):
            key = (rtype, name)
            if key not in values:
                alias = (rtype, name.replace('_android_lStar', '_lStar'))
                if alias not in values:
                    continue
                key = alias
            kind, value = values[key]
            if kind == 'int[]':
                lines.append('    %s int[] %s = %s;' % (mod, name, value))
            else:
                lines.append('    %s int %s = %s;' % (mod, name, value))
        lines.append('  }')
    lines.append('}')
    d = os.path.join(out_dir, *package.split('.'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w').write('\n'.join(lines) + '\n')


def main():
    main_aars = aars('main')
    test_aars = [a for a in aars('all') if a not in main_aars]
    work = os.path.join(T, 'aar')
    os.makedirs(work, exist_ok=True)
    res_dirs, packages = [], {}
    macros = {}
    for group, names in (('main', main_aars), ('all', test_aars)):
        for name in names:
            aar = os.path.join(T, 'aars', group, name)
            d = os.path.join(work, name[:-4])
            stamp = os.path.join(d, '.done')
            if not os.path.exists(stamp):
                shutil.rmtree(d, ignore_errors=True)
                with zipfile.ZipFile(aar) as z:
                    z.extractall(os.path.join(d, 'raw'))
                unpack_classes(aar, os.path.join(T, 'classes' if group == 'main' else 'test-classes'))
                raw_res = os.path.join(d, 'raw', 'res')
                if os.path.isdir(raw_res) and os.listdir(raw_res):
                    rewrite_res(raw_res, os.path.join(d, 'res'), macros)
                open(stamp, 'w').close()
            if os.path.isdir(os.path.join(d, 'res')):
                res_dirs.append(os.path.join(d, 'res'))
            man = open(os.path.join(d, 'raw', 'AndroidManifest.xml')).read()
            pkg = re.search(r'package="([^"]+)"', man).group(1)
            rtxt = os.path.join(d, 'raw', 'R.txt')
            if os.path.exists(rtxt):
                packages.setdefault(pkg, []).extend(read_symbols(rtxt))

    symdir = os.path.join(T, 'r-txt')
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(symdir, exist_ok=True)
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', MANIFEST, '-I', FRAMEWORK,
           '-F', os.path.join(T, 'resources.ap_'), '--output-text-symbols', symdir,
           '-J', os.path.join(T, 'aapt-java'), '-S', os.path.join(BASE, 'src/main/res')]
    for r in res_dirs:
        cmd += ['-S', r]
    os.makedirs(os.path.join(T, 'aapt-java'), exist_ok=True)
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.stderr.write(p.stdout + p.stderr)
        sys.exit(p.returncode)
    symbols = read_symbols(os.path.join(symdir, 'R.txt'))
    values = {(rtype, name): (kind, value) for kind, rtype, name, value in symbols}
    write_r(APP_PACKAGE, symbols, values, gen, True)
    for pkg, syms in packages.items():
        if pkg != APP_PACKAGE:
            write_r(pkg, syms, values, gen, False)

    tc = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(tc, exist_ok=True)
    open(os.path.join(tc, 'test_config.properties'), 'w').write(
        'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
        % (os.path.join(T, 'resources.ap_'), MANIFEST, APP_PACKAGE))


if __name__ == '__main__':
    main()
