# Unpacks the support-library AARs into target/classes and makes R with aapt.
set -e
cd target
S=; P=
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf $d; unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  [ ! -d $d/res ] || S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F wifisharing.ap_ --extra-packages ${P#:}
javac -nowarn -d classes $(find r -name '*.java')
