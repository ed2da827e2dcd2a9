#!/bin/sh
# Does for Maven what the Android Gradle plugin would: puts AAR classes on the class paths,
# links resources with aapt, generates R classes, and points Robolectric at the result.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs.
# Args: <android.jar for aapt -I> <namespace> <minSdk> <targetSdk> <extra R packages> <excluded sources>
# (working directory: the project's base dir)
set -eu
FRAMEWORK=$1 PKG=$2 MIN_SDK=$3 TARGET_SDK=$4 EXTRA_PKGS=$5 EXCLUDED=${6:-}
T=target

# 0. The sources that are compiled: src/main/java less the pom's exclusion list.
rm -rf $T/main-java; mkdir -p $T; cp -r src/main/java $T/main-java
for f in $EXCLUDED; do rm -f "$T/main-java/$f"; done

# 1. Unzip every AAR and its classes.jar (+ libs/*.jar) into target/classes, which is on every class path.
#    (Test-only AARs too: in target/test-classes surefire would scan their *Test classes as tests.)
mkdir -p $T/classes
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf $d; unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do
    if [ -f $jar ]; then unzip -qo $jar -d $T/classes || [ $? -eq 1 ]; fi   # 1 = warning (an empty classes.jar)
  done
done

# 2. Manifest for the linked resources (Robolectric reads the apk's manifest): the main one plus the
#    <application> entries of src/test/AndroidManifest.xml (e.g. ComponentActivity for ActivityScenario),
#    and the namespace as package (aapt 1 needs it there; AGP 8 manifests have none).
mkdir -p $T/r/src
TEST_MANIFEST=src/test/AndroidManifest.xml; [ -f $TEST_MANIFEST ] || TEST_MANIFEST=/dev/null
grep -q 'package=' src/main/AndroidManifest.xml && ADD_PKG= || ADD_PKG=$PKG
awk -v pkg="$ADD_PKG" 'FILENAME == ARGV[1] { if (/^[ \t]*<application/) on = 1; else if (/^[ \t]*<\/application>/) on = 0; else if (on) extra = extra $0 "\n"; next }
     /<manifest/ && pkg != "" { sub(/<manifest/, "<manifest package=\"" pkg "\"") }
     /^[ \t]*<\/application>/ { printf "%s", extra } { print }' $TEST_MANIFEST src/main/AndroidManifest.xml > $T/r/AndroidManifest.xml

# 3. Link app + library resources (app first: it wins) and assets. aapt 1 knows no aapt2-only <id name=".."/>.
find $T/aar -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
# aapt 1 needs "@+id/" where a layout names an id before the view that declares it (material's layouts).
find $T/aar -path '*/res/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
# aapt 1 also refuses a framework attr redeclared with a format (constraintlayout's Transform styleable).
find $T/aar -path '*/res/values*/*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"/>#<attr name="\1"/>#g' {} +
aapt package -f -m --auto-add-overlay --min-sdk-version $MIN_SDK --target-sdk-version $TARGET_SDK \
  -M $T/r/AndroidManifest.xml -S src/main/res \
  $(for r in $T/aar/*/res; do echo "-S $r"; done) -I $FRAMEWORK \
  $(if [ -d src/main/assets ]; then echo -A src/main/assets; fi) \
  --extra-packages $EXTRA_PKGS -J $T/r/src --output-text-symbols $T/r -F $T/r/resources.ap_

# 4. Library R classes: the fields of each AAR's R.txt, with the ids aapt gave them in the app's R.txt.
#    Where the first commit holds a library's R as source (androidx.coordinatorlayout, .recyclerview), that
#    one stays and keeps its numbers, which aapt 1 cannot give (attr must be its first type); the R of the
#    linked ids goes to target/test-classes only, ahead of target/classes on the test class path, so the
#    library's code finds its resources under Robolectric (e.g. CoordinatorLayout's layout_behavior).
rm -rf $T/r/test-src
for d in $T/aar/*/; do
  [ -s $d/R.txt ] || continue
  lib=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  src=$T/r/src
  if [ -f src/main/java/$(echo $lib | tr . /)/R.java ]; then src=$T/r/test-src; fi
  mkdir -p $src/$(echo $lib | tr . /)
  awk -v pkg=$lib 'NR == FNR { k = $2 " " $3; $1 = $2 = $3 = ""; val[k] = substr($0, 4); next }
    ($2 " " $3) in val { f[$2] = f[$2] "    public static final " $1 " " $3 " = " val[$2 " " $3] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (t in f) print "  public static final class " t " {\n" f[t] "  }"
          print "}" }' $T/r/R.txt $d/R.txt > $src/$(echo $lib | tr . /)/R.java
done
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r/src -name R.java)
if [ -d $T/r/test-src ]; then javac -nowarn -encoding UTF-8 -d $T/test-classes $(find $T/r/test-src -name R.java); fi

# 5. Robolectric (binary resources mode) finds the apk through this file on the test class path.
mkdir -p $T/test-classes/com/android/tools
{ echo android_resource_apk=$PWD/$T/r/resources.ap_
  echo android_merged_manifest=$PWD/$T/r/AndroidManifest.xml
  echo android_custom_package=$PKG
} > $T/test-classes/com/android/tools/test_config.properties
