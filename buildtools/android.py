#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run by the poms through exec-maven-plugin.

  android.py unpack AAR_DIR CLASSES_DIR RES_DIR   AARs -> merged classes (classes.jar, libs/*.jar) and res folders
  android.py aapt MANIFEST APP_RES LIB_RES GEN_DIR APK EXTRA_PACKAGES
                                                  R.java for the app and its libraries + the resource apk
  android.py sources SRC LIST OUT CLASSES [ONLY]  copies SRC to OUT, less the files LIST names (kept out of the build);
                                                  ONLY (comma-separated folders under SRC) narrows it for a quick partial compile
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar_dir, classes, res_root):
    shutil.rmtree(res_root, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with aar.open(entry) as fh, open("/tmp/_aar_inner_%d.jar" % os.getpid(), "wb") as out:
                        shutil.copyfileobj(fh, out)
                    with zipfile.ZipFile("/tmp/_aar_inner_%d.jar" % os.getpid()) as jar:
                        for e in jar.namelist():
                            if e.endswith("/") or re.match(r"META-INF/.*\.(SF|RSA|DSA|MF)$", e):
                                continue
                            if e.endswith(".class"):
                                path = os.path.join(classes, e)
                                os.makedirs(os.path.dirname(path), exist_ok=True)
                                with open(path, "wb") as fh:
                                    fh.write(jetify(jar.read(e)))
                            else:
                                jar.extract(e, classes)
            if "R.txt" in aar.namelist():
                out = os.path.join(res_root, name[:-4])
                for e in aar.namelist():
                    if e.startswith("res/") and not e.endswith("/"):
                        aar.extract(e, out)
                manifest = aar.read("AndroidManifest.xml").decode("utf-8", "replace")
                pkg = re.search(r'package="([^"]+)"', manifest).group(1)
                os.makedirs(out, exist_ok=True)
                with open(os.path.join(out, "package"), "w") as fh:
                    fh.write(pkg)
                fix_res(os.path.join(out, "res"))


# The old support library's classes an AAR built before AndroidX names, and their AndroidX homes (what Gradle's
# jetifier does to such AARs): only the names the app's libraries use.
JETIFY = [
    ("android/support/annotation/", "androidx/annotation/"),
    ("android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"),
    ("android/support/design/widget/FloatingActionButton", "com/google/android/material/floatingactionbutton/FloatingActionButton"),
    ("android/support/design/widget/Snackbar", "com/google/android/material/snackbar/Snackbar"),
    ("android/support/design/widget/TabLayout", "com/google/android/material/tabs/TabLayout"),
    ("android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"),
    ("android/support/v4/graphics/drawable/DrawableCompat", "androidx/core/graphics/drawable/DrawableCompat"),
    ("android/support/v4/view/animation/LinearOutSlowInInterpolator", "androidx/interpolator/view/animation/LinearOutSlowInInterpolator"),
    ("android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"),
    ("android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"),
    ("android/support/v4/util/SparseArrayCompat", "androidx/collection/SparseArrayCompat"),
    ("android/support/v4/view/", "androidx/core/view/"),
    ("android/support/v7/content/res/AppCompatResources", "androidx/appcompat/content/res/AppCompatResources"),
    ("android/support/v7/widget/PopupMenu", "androidx/appcompat/widget/PopupMenu"),
    ("android/support/media/ExifInterface", "androidx/exifinterface/media/ExifInterface"),
    # the calendar library's own class in that package keeps its name
    ("androidx/core/view/BetterViewPager", "android/support/v4/view/BetterViewPager"),
]


def jetify(data):
    """A class file with the support library's names (its constant pool's UTF-8 entries) turned into AndroidX's."""
    if b"android/support/" not in data:
        return data
    out = bytearray(data[:10])
    count = int.from_bytes(data[8:10], "big")
    pos, i = 10, 1
    sizes = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}
    while i < count:
        tag = data[pos]
        if tag == 1:
            n = int.from_bytes(data[pos + 1:pos + 3], "big")
            raw = data[pos + 3:pos + 3 + n]
            for old, new in JETIFY:
                raw = raw.replace(old.encode(), new.encode())
            out += bytes([1]) + len(raw).to_bytes(2, "big") + raw
            pos += 3 + n
        else:
            out += data[pos:pos + 1 + sizes[tag]]
            pos += 1 + sizes[tag]
        i += 2 if tag in (5, 6) else 1
    return bytes(out + data[pos:])


def fix_res(res):
    """Rewrites a library's res into what aapt v1 reads (it knows the framework of API 29 only)."""
    if not os.path.isdir(res):
        return
    for d in list(os.listdir(res)):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    for d in os.listdir(res):
        for f in os.listdir(os.path.join(res, d)):
            if d.startswith("values") and f.endswith(".xml"):
                s = open(os.path.join(res, d, f), encoding="utf-8").read()
                for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', s):
                    macros[name] = value.strip()
    for d in os.listdir(res):
        for f in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, f)
            if not f.endswith(".xml"):
                continue
            s = open(p, encoding="utf-8").read()
            t = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), s)
            if d.startswith("values"):
                t = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", t)
                t = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', t)
                t = re.sub(r'<dimen (name="[^"]+")>([^<]*%)</dimen>', r'<item type="dimen" format="fraction" \1>\2</item>', t)
                t = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', t)

                def styleable(m):
                    seen, body = set(), []
                    for line in re.split(r"(?=<attr )", m.group(2)):
                        a = re.match(r'<attr [^>]*name="(android:[^"]+)"[^>]*/>', line)
                        if a:
                            if a.group(1) in seen:
                                line = line[a.end():]
                            else:
                                seen.add(a.group(1))
                                line = f'<attr name="{a.group(1)}"/>' + line[a.end():]
                        body.append(line)
                    return m.group(1) + "".join(body) + m.group(3)
                t = re.sub(r"(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", styleable, t, flags=re.S)
            else:
                t = re.sub(r'"@id/', '"@+id/', t)
            if t != s:
                open(p, "w", encoding="utf-8").write(t)


def aapt(manifest, app_res, lib_res, gen, apk, extra):
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-I", FRAMEWORK, "-J", gen, "-F", apk, "-S", app_res]
    packages = [p for p in extra.split(":") if p]
    for name in sorted(os.listdir(lib_res)):
        d = os.path.join(lib_res, name)
        if os.path.isdir(os.path.join(d, "res")):
            cmd += ["-S", os.path.join(d, "res")]
        packages.append(open(os.path.join(d, "package")).read().strip())
    assets = os.path.join(os.path.dirname(app_res), "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["--extra-packages", ":".join(dict.fromkeys(packages))]
    sys.exit(subprocess.run(cmd).returncode)


def sources(src, listfile, out, classes, only=""):
    shutil.rmtree(classes, ignore_errors=True)  # classes of files now left out must not hide their callers' errors
    prefixes = [p.strip("/") + "/" for p in only.split(",") if p.strip()]
    left = set()
    if os.path.exists(listfile):
        for line in open(listfile):
            line = line.split("#", 1)[0].strip()
            if line:
                left.add(os.path.normpath(line))
    shutil.rmtree(out, ignore_errors=True)
    root = os.path.dirname(os.path.abspath(listfile))
    for d, _, files in os.walk(src):
        for f in files:
            p = os.path.join(d, f)
            if prefixes and not any(os.path.relpath(p, src).startswith(x) for x in prefixes):
                continue
            if os.path.relpath(os.path.abspath(p), root) in left:
                continue
            q = os.path.join(out, os.path.relpath(p, src))
            os.makedirs(os.path.dirname(q), exist_ok=True)
            shutil.copy2(p, q)


if __name__ == "__main__":
    {"unpack": unpack, "aapt": aapt, "sources": sources}[sys.argv[1]](*sys.argv[2:])
