#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks each library AAR that Maven copied to target/aars,
# puts its classes on the class path (test AARs on the test class path only), and makes R and the
# resources apk with Debian's aapt from the app's and the libraries' resources.
set -e
t=target; framework=$1
rm -rf $t/aar $t/r; mkdir -p $t/aar $t/r $t/classes $t/test-classes
res=(-S src/main/res); pkgs=()
for kind in main test; do
  out=$PWD/$t/classes; [ $kind = test ] && out=$PWD/$t/test-classes
  for a in $t/aars/$kind/*.aar; do
    d=$t/aar/$(basename $a .aar); mkdir -p $d; (cd $d && jar xf $OLDPWD/$a)
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $out && jar xf $OLDPWD/$j); done
    [ $kind = main ] || continue
    [ -d $d/res ] && res+=(-S $d/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  done
done
rm -rf $t/classes/META-INF $t/test-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework "${res[@]}" \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -J $t/r -F $t/resources.ap_
