#!/usr/bin/env bash
# Build step called by the pom (generate-sources): unpacks the AARs Maven resolved, puts their classes into
# target/classes (test-only AARs into target/test-classes), and runs Debian's aapt over the app's res and the
# AARs' res to make R for the app and for each library package, and the resource apk Robolectric reads.
set -euo pipefail
target=$1
work=$target/aars
rm -rf "$work"
mkdir -p "$work/ids/values" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

runtime=$(tr ':' '\n' < "$target/aars-runtime.txt")
dirs=(src/main/res)
packages=()
n=0
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
  n=$((n + 1))
  dir=$work/$n
  unzip -q -o "$aar" -d "$dir"
  classes=$target/test-classes
  grep -qxF "$aar" <<< "$runtime" && classes=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' \
      'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
  done
  [ "$classes" = "$target/classes" ] && [ -d "$dir/res" ] || continue
  # Rewrites of what aapt v1 (API 29) rejects in newer AAR res; res for API 30 and above is left out.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[^>]*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  dirs+=("$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# aapt v1 fails on a @id/ that a later file declares: every @+id/ name is declared once up front.
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "${dirs[@]}" | sort -u | sed -E 's#@\+id/(.*)#<item name="\1" type="id"/>#'
  echo '</resources>'
} > "$work/ids/values/ids.xml"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $(printf -- '-S %s ' "${dirs[@]}") -S "$work/ids" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
