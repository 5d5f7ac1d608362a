#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aars (classes onto
# the class path: main ones into target/classes, test-only ones into target/test-classes), compiles
# the app's res/ and the libraries' res/ with Debian's aapt against framework-res.apk into one
# table, pins the ids of the committed R classes (com.privilix.app.R, androidx.fragment.R) with a
# generated public.xml, writes the other libraries' R classes and Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
COMMITTED_R="src/main/java/com/privilix/app/R.java src/main/java/androidx/fragment/R.java"
rm -rf $T/aar $T/r1 $T/r2 $T/pins $T/generated-sources/r
mkdir -p $T/aar $T/r1 $T/r2 $T/pins/values $T/generated-sources/r $T/classes $T/test-classes/com/android/tools

libres=() packages=()
unpack() { # $1 = aar, $2 = folder its classes go into
    local dir=$T/aar/$(basename "$1" .aar)
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31) of API 29's table.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
        libres+=(-S "$dir/res")
    fi
}
for aar in $T/aars/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done
extra=$(IFS=:; echo "${packages[*]}")

compile() { # $1 = output folder, then extra aapt arguments
    local out=$1; shift
    aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $FW \
        -S src/main/res "$@" "${libres[@]}" -J "$out" --extra-packages "$extra" --output-text-symbols "$out"
}
compile $T/r1

# Pin every committed id that the table defines. aapt wants attr as type 1, so attr and anim
# (androidx.fragment.R has anim=0x01) stay unpinned; only the fragment library's XML uses them.
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    awk '
        FNR == NR { if ($1 == "int") defined[$2 " " $3] = 1; next }
        /static final class/ { type = $5 }
        /public static int [A-Za-z_0-9]+ = [0-9]+;/ {
            name = $4; id = $6; sub(/;/, "", id)
            if (type == "attr" || type == "anim" || !defined[type " " name] || seen[type " " name]++) next
            real = name; if (type == "style") gsub(/_/, ".", real)
            if (type == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", real
            printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, real, id
        }' $T/r1/R.txt $COMMITTED_R
    echo '</resources>'
} > $T/pins/values/public.xml
compile $T/r2 -S $T/pins -F $T/resources.ap_

# Every committed id the table defines must have kept its value.
awk 'FNR == NR { if ($1 == "int") value[$2 " " $3] = $4; next }
    /static final class/ { type = $5 }
    /public static int [A-Za-z_0-9]+ = [0-9]+;/ {
        id = $6; sub(/;/, "", id); key = type " " $4
        if (type != "attr" && type != "anim" && (key in value) && value[key] != sprintf("0x%08x", id)) {
            print "resource id changed: " key; bad = 1 }
    } END { exit bad }' $T/r2/R.txt $COMMITTED_R

(cd $T/r2 && find . -name R.java ! -path ./com/privilix/app/R.java ! -path ./androidx/fragment/R.java \
    -exec cp --parents {} ../generated-sources/r \;)

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.privilix.app
EOF
