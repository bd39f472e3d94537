#!/usr/bin/env bash
# Prepara ciò che Gradle farebbe per un'app Android, con Maven: spacchetta gli AAR (classi sul class
# path), collega con aapt le risorse dell'app, di Capacitor e degli AAR nell'apk delle risorse che
# legge Robolectric, e genera le classi R delle librerie. Infine la chiave del server di prova.
set -euo pipefail
radice=$(cd "$(dirname "$0")/.." && pwd)
t="$radice/target"
cap="$radice/node_modules/@capacitor/android/capacitor/src/main"
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

risorse=()
pacchetti=com.getcapacitor.android
for aar in "$t"/aar/test/*.aar; do
  nome=$(basename "$aar" .aar)
  d="$t/aar/x/$nome"
  unzip -qo "$aar" -d "$d"
  # Gli AAR che servono solo ai test vanno tra le classi di test.
  if [ -f "$t/aar/app/$nome.aar" ]; then classi="$t/classes"; else classi="$t/test-classes"; fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classi"
  done
  [ -f "$t/aar/app/$nome.aar" ] || continue
  [ -d "$d/res" ] && risorse+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pacchetti="$pacchetti:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done

# Quello che aapt1 non accetta nelle risorse degli AAR (forme di aapt2 e attributi dopo l'API 29).
find "$t/aar/x" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
for f in "$t"/aar/x/core-splashscreen-*/res/values-v31/values-v31.xml; do perl -0pi -e 's#<item name="android:windowSplashScreen\w+">.*?</item>\s*##gs' "$f"; done
for f in "$t"/aar/x/core-splashscreen-*/res/values-v30/values-v30.xml; do sed -i '/android:windowLayoutInDisplayCutoutMode/d' "$f"; done
for f in "$t"/aar/x/core-1*/res/values/values.xml; do sed -i '/<attr name="android:lStar"\/>/d' "$f"; done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$radice/src/main/AndroidManifest.xml" \
  -S "$radice/src/main/res" -S "$cap/res" "${risorse[@]}" \
  -A "$radice/src/main/assets" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pacchetti" \
  -J "$t/generated-sources/r" -F "$t/solrato-risorse.apk"

# L'R dell'app è src/main/java/com/solrato/app/R.java; quelli delle librerie leggono anche lStar.
rm "$t/generated-sources/r/com/solrato/app/R.java"
find "$t/generated-sources/r" -name R.java -exec perl -0pi -e \
  's/(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)/$1\n    public static final int ColorStateListItem_android_lStar=$2;/' {} +

cat > "$t/test-classes/com/android/tools/test_config.properties" <<FINE
android_merged_manifest=$radice/src/main/AndroidManifest.xml
android_resource_apk=$t/solrato-risorse.apk
android_custom_package=com.solrato.app
FINE

# Il server di prova (stubs/) risponde come https://sito.example su questa macchina.
printf '127.0.0.1 sito.example\n127.0.0.1 localhost\n' > "$t/hosts"
if [ ! -f "$t/sito.p12" ]; then
  keytool -genkeypair -alias sito -keyalg EC -groupname secp256r1 -validity 3650 \
    -dname CN=sito.example -ext SAN=dns:sito.example -storetype PKCS12 \
    -keystore "$t/sito.p12" -storepass solrato -keypass solrato 2>/dev/null
fi
