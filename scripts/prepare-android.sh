#!/bin/bash
# Unpacks the Android libraries (AARs) onto the class path, relocates the ones built on the old
# support library to androidx, and compiles the app's and the libraries' resources with aapt,
# which writes R.java and target/resources.ap_. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/unpacked $T/tmp $T/generated-sources/aapt

cat > $T/jarjar-rules.txt <<'EOF'
rule android.support.annotation.** androidx.annotation.@1
rule android.support.v4.app.** androidx.fragment.app.@1
rule android.support.v4.content.ContextCompat androidx.core.content.ContextCompat
rule android.support.v4.view.GestureDetectorCompat androidx.core.view.GestureDetectorCompat
rule android.support.v4.view.** androidx.viewpager.widget.@1
rule android.support.v7.app.** androidx.appcompat.app.@1
EOF
JARJAR_CP=$(ls $T/tools/*.jar | tr '\n' ':')

# A class jar goes into target/classes, relocated first when it refers to the support library.
add_jar() {
    local jar=$1
    if [ "$(unzip -p "$jar" | grep -ac 'android/support/')" != 0 ]; then
        java -cp "$JARJAR_CP" org.pantsbuild.jarjar.Main process $T/jarjar-rules.txt "$jar" "$jar.relocated.jar"
        jar="$jar.relocated.jar"
    fi
    unzip -qo "$jar" -d $T/classes
}

packages=()
res_dirs=()
for aar in $T/aars/*; do
    name=$(basename "$aar")
    dir=$T/unpacked/${name%.*}
    if [ ! -e "$dir/.done" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        case "$aar" in
            *.jar) cp "$aar" "$dir/classes.jar" ;;
            *.aar)
                unzip -qo "$aar" -d "$dir"
                if [ -d "$dir/res" ]; then
                    # aapt v1 rejects three constructs found in newer AAR resources
                    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
                        perl -0pi -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
                            s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
                            s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g' {} +
                    find "$dir/res" -path '*/layout*' -name '*.xml' -exec \
                        perl -pi -e 's/"\@id\//"\@+id\//g' {} +
                fi ;;
        esac
        [ -f "$dir/classes.jar" ] && add_jar "$dir/classes.jar"
        for lib in "$dir"/libs/*.jar; do
            [ -f "$lib" ] && add_jar "$lib"
        done
        touch "$dir/.done"
    fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$extra" \
    -J $T/generated-sources/aapt -F $T/resources.ap_
