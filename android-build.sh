#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling: puts the AARs' classes on the class paths, makes R and
# the compiled resources (target/resources.ap_) with Debian's aapt, and the backend stand-in's key.
# Arguments: framework-res.apk, the stand-in's key password.
set -euo pipefail
framework=$1 password=$2
t=target
rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=() packages=()
for aar in $t/aars/main/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/*'; done
  if [ -d "$d/res" ]; then
    # aapt 1 rejects <id name="x"/> in values files.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# AARs that only the tests bring (androidx.test:monitor, ...).
for aar in $t/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] && continue
  unzip -qo -p "$aar" classes.jar > $t/aar/test.jar && unzip -qo $t/aar/test.jar -d $t/test-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_

# The backend stand-in's key (CN and SAN www.backend.example) and the trust store that the app's JVM is given.
if [ ! -f $t/backend-trust.p12 ]; then
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.backend.example \
    -ext SAN=dns:www.backend.example -keystore $t/backend.p12 -storetype PKCS12 -storepass "$password" -noprompt
  keytool -exportcert -alias backend -keystore $t/backend.p12 -storepass "$password" -file $t/backend.cer
  keytool -importcert -alias backend -file $t/backend.cer -keystore $t/backend-trust.p12 -storetype PKCS12 \
    -storepass "$password" -noprompt
fi
