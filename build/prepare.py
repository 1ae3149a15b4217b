"""Run by Maven at generate-sources. Resolves the Android libraries (AARs and jars) with Apache Ivy,
unpacks their classes into target/classes so that kotlinc, javac and Surefire all see them, packs the
app's and the libraries' resources with Debian's aapt into target/app.apk (read by Robolectric) and
compiles the libraries' R classes."""
import glob, os, re, subprocess, zipfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
T = "target"
DEPS, AARS, CLASSES, GEN = T + "/deps", T + "/aar", T + "/classes", T + "/r"

def run(*cmd):
    subprocess.run(cmd, check=True)

if not os.path.isdir(DEPS):
    run("java", "-jar", T + "/tools/ivy.jar", "-ivy", "build/ivy.xml", "-warn", "-types", "jar", "bundle", "aar",
        "-retrieve", DEPS + "/[organisation]-[artifact]-[revision](-[classifier]).[ext]")

def unpack(jar):
    """Unpacks one jar into target/classes; service files are joined, not overwritten."""
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("/") or name.endswith("module-info.class"):
                continue
            out = os.path.join(CLASSES, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            service = name.startswith("META-INF/services/")
            with open(out, "ab" if service else "wb") as f:
                f.write(z.read(name) + (b"\n" if service else b""))

if not os.path.isdir(AARS):
    for dep in sorted(glob.glob(DEPS + "/*")):
        if dep.endswith(".jar"):
            unpack(dep)
            continue
        folder = os.path.join(AARS, os.path.basename(dep)[:-4])
        zipfile.ZipFile(dep).extractall(folder)
        for jar in [folder + "/classes.jar"] + glob.glob(folder + "/libs/*.jar"):
            if os.path.exists(jar):
                unpack(jar)
        for values in glob.glob(folder + "/res/values*/*.xml"):
            text = open(values, encoding="utf-8").read()
            # aapt 1 knows neither <id name=".."/> nor android:lStar, which Compose does not use.
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
            fixed = re.sub(r'\n\s*<attr name="android:lStar"\s*/>', "", fixed)
            if fixed != text:
                open(values, "w", encoding="utf-8").write(fixed)

sources = ["src/main/AndroidManifest.xml"] + glob.glob("src/main/res/**/*", recursive=True)
if not os.path.exists(T + "/app.apk") or max(map(os.path.getmtime, sources)) > os.path.getmtime(T + "/app.apk"):
    packages, res_dirs = [], []
    for folder in sorted(glob.glob(AARS + "/*")):
        if os.path.isdir(folder + "/res"):
            res_dirs += ["-S", folder + "/res"]
        if os.path.exists(folder + "/R.txt") and os.path.getsize(folder + "/R.txt") > 0:
            manifest = open(folder + "/AndroidManifest.xml", encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    os.makedirs(GEN, exist_ok=True)
    run("aapt", "package", "-f", "-m", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
        *res_dirs, "--auto-add-overlay", "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-F", T + "/app.apk", "-J", GEN, "--custom-package", "androidx.core",
        "--extra-packages", ":".join(p for p in dict.fromkeys(packages) if p != "androidx.core"))
    run("javac", "-nowarn", "-d", CLASSES, *glob.glob(GEN + "/**/R.java", recursive=True))
