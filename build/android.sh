#!/bin/bash
# Unpacks the AAR dependencies: their classes go to target/classes, their resources are
# linked with src/main/res by aapt into target/resources.ap_, and aapt writes the R classes
# of the library packages to target/generated-sources/r.
set -e
T="$1"; B="$(dirname "$T")"
mkdir -p "$T/classes" "$T/aar-x" "$T/libres" "$T/generated-sources/r"
S=(); P=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); x="$T/aar-x/$n"
  rm -rf "$x"; mkdir -p "$x"; unzip -q -o "$a" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  if [ -n "$(ls "$x/res" 2>/dev/null)" ]; then
    rm -rf "$T/libres/$n"; cp -r "$x/res" "$T/libres/$n"
    # aapt reads <item type="id"/>, not <id/>; Debian's framework-res has no android:lStar.
    find "$T/libres/$n" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
    S+=(-S "$T/libres/$n"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
  fi
done
rm -rf "$T/r-all"; mkdir -p "$T/r-all"
aapt package -f -m -J "$T/r-all" -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${S[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
rm -rf "$T/generated-sources/r"; cp -r "$T/r-all" "$T/generated-sources/r"; rm -rf "$T/generated-sources/r/com/cylevex/app"
# The stubs serve https for the fixed hostnames the code names: a key made here, trusted by the test JVM.
K="$T/stub-certs"
if [ ! -f "$K/trust.jks" ]; then
  mkdir -p "$K"
  keytool -genkeypair -keystore "$K/server.jks" -storepass changeit -keypass changeit -alias stub -keyalg RSA -validity 3650 \
    -dname "CN=stub" -ext "SAN=dns:h5-api.aoneroom.com,dns:123moviesfree.club,dns:movie-box.co,dns:movieboxonline.net,dns:service.example,dns:iptv-org.github.io,dns:stream-relay.example,ip:127.0.0.1,dns:localhost" >/dev/null 2>&1
  keytool -exportcert -keystore "$K/server.jks" -storepass changeit -alias stub -file "$K/stub.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$K/trust.jks" -storepass changeit -alias stub -file "$K/stub.cer" >/dev/null 2>&1
fi
