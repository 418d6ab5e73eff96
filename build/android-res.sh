#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class path (target/classes), compiles the app's and libraries' res/
# with Debian's aapt into R.java + resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/android $T/test-classes/com/android/tools
RES_ARGS=(-S src/main/res)
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
    # Kotlin finds a library's top-level functions (bundleOf, viewModels) through its META-INF/*.kotlin_module.
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d $T/classes 2>/dev/null || true
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null || true; done
    if [ -d "$dir/res" ]; then
      # Debian's aapt (v1) rejects a few things newer AAPT2-built AARs contain.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/ s#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/ s#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    fi
  fi
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
done
aapt package -f --auto-add-overlay --no-version-vectors -m \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK "${RES_ARGS[@]}" -A src/main/assets \
  -J $T/generated-sources/r -F $T/android/resources.ap_ --output-text-symbols $T/android
# An R class for each library package, with the library's names and the app's ids.
python3 - "$T" <<'PY'
import os, re, sys, glob
T = sys.argv[1]
app = {}
for line in open(f"{T}/android/R.txt"):
    kind, typ, name, val = line.rstrip("\n").split(" ", 3)
    app[(typ, name)] = (kind, val)
shipped = {"com.google.android.gms.maps"}  # first-commit code ships its own R
for d in sorted(glob.glob(f"{T}/aar/*")):
    rtxt, man = f"{d}/R.txt", f"{d}/AndroidManifest.xml"
    if not (os.path.exists(rtxt) and os.path.exists(man)):
        continue
    pkg = re.search(r'package="([^"]+)"', open(man).read()).group(1)
    if pkg in shipped or pkg == "com.pelviza.dimensions.enterprise":
        continue
    shipped.add(pkg)
    types = {}
    for line in open(rtxt):
        parts = line.split(" ", 3)
        if len(parts) < 4 or (parts[1], parts[2]) not in app:
            continue
        kind, val = app[(parts[1], parts[2])]
        types.setdefault(parts[1], []).append(f"    public static {kind} {parts[2]} = {val};")
    out = f"{T}/generated-sources/r/" + pkg.replace(".", "/")
    os.makedirs(out, exist_ok=True)
    with open(f"{out}/R.java", "w") as f:
        f.write(f"package {pkg};\n\npublic final class R {{\n")
        for typ, lines in types.items():
            f.write(f"  public static final class {typ} {{\n" + "\n".join(lines) + "\n  }\n")
        f.write("}\n")
PY
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.pelviza.dimensions.enterprise
PROPS
