#!/usr/bin/env bash
# Links the app's resources with the libraries' for Robolectric: run by Maven in generate-sources,
# after the AARs are copied into target/aar-files; each is unpacked into target/aars/<name>.
set -euo pipefail
aars=target/aars; mkdir -p "$aars"
for file in target/aar-files/*.aar; do
  dir=$aars/$(basename "$file" .aar)
  [ -d "$dir" ] && [ "$dir" -nt "$file" ] || { rm -rf "$dir"; unzip -qo "$file" -d "$dir"; }
done
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
res_args=() packages=()
for aar in "$aars"/*/; do
  aar=${aar%/}
  # the AAR's classes where javac and surefire see them
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes -x 'META-INF/*'
  [ -d "$aar/res" ] || continue
  # the three normalisations that let aapt v1 read res written for aapt2
  find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
  find "$aar/res" -path '*/layout*/*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
  res_args+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r \
  -F target/app.ap_
top=$(pwd)
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$top/target/app.ap_
android_custom_package=com.welbelia.podcastpicker
PROPS
# The podcast directory stand-in's key and certificate (stubs/directorystub): its server's key store and the trust store
# of the JVM that runs the app (surefire's argLine), made once.
store=target/directory-stub.p12
[ -f "$store" ] || keytool -genkeypair -keystore "$store" -storetype PKCS12 -storepass changeit -alias directory \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=itunes.apple.com -ext SAN=dns:itunes.apple.com,dns:localhost,ip:127.0.0.1
