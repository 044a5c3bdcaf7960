#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET/aars (Maven puts no AAR on a class path), puts their
# classes on the class paths, and links the app's and the libraries' resources with Debian's aapt:
# TARGET/noid.apk for Robolectric, and R classes for the libraries that read their own.
set -euo pipefail
target=$1
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-libs" "$target/generated-sources/r"
resources=() packages=()
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-libs
  for aar in "$target/aars/$scope"/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    [ $scope = main ] && [ -d "$dir/res" ] || continue
    # aapt v1 wants ids in values as items.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done
# The app's R.java is given, so aapt writes R for the libraries' packages only.
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package "${packages[0]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/noid.apk"
