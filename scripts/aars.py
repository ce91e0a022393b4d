#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): puts the classes of the AARs that
maven-dependency-plugin copied into target/aars on the class paths, and runs Debian's aapt to
make R for the app and for each AAR package with resources, plus target/resources.ap_, the
resource package that Robolectric loads."""
import glob, io, os, re, shutil, subprocess, zipfile

T = "target"
AARS = os.path.join(T, "aars")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar, classes, res_root):
    """Unzips the AAR's jars into classes; returns (manifest package, res dir or None)."""
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or re.match(r"libs/[^/]+\.jar$", n)]
        for j in jars:
            with zipfile.ZipFile(io.BytesIO(z.read(j))) as jz:
                for n in jz.namelist():
                    if n.endswith(".class") and not n.endswith("module-info.class"):
                        jz.extract(n, classes)
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not res:
            return package, None
        out = os.path.join(res_root, name)
        for n in res:
            data = z.read(n)
            if n.endswith(".xml"):
                # aapt v1 can't read the <id name=".."/> shorthand, nor android:lStar (API 31)
                data = re.sub(rb"<id name=", b'<item type="id" name=', data)
                data = data.replace(b'name="android:lStar"', b'name="android_lStar" format="float"')
                data = data.replace(b"android:lStar=", b"lStar=")
            path = os.path.join(out, n[len("res/"):])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
        return package, out


def main():
    main_aars = sorted(glob.glob(os.path.join(AARS, "main", "*.aar")))
    names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(AARS, "test", "*.aar")))
                 if os.path.basename(a) not in names]
    res_root = os.path.join(AARS, "res")
    shutil.rmtree(res_root, ignore_errors=True)
    packages, res_dirs = [], []
    for a in main_aars:
        package, res = unpack(a, os.path.join(T, "classes"), res_root)
        if res:
            packages.append(package)
            res_dirs.append(res)
    for a in test_aars:
        unpack(a, os.path.join(T, "test-classes"), res_root)

    gen = os.path.join(T, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(packages),
            "-J", gen, "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)


if __name__ == "__main__":
    main()
