#!/usr/bin/env bash
# Run by Maven first: AndroidX classes and their R classes into target/classes; target/app.apk.
set -e
cd "$(dirname "$0")/.."
t=target; pk=; rs=
mkdir -p $t/classes $t/gen $t/aar
get() { # group:artifact:version:type
  IFS=: read g a v p <<<"$1"; f=~/.m2/repository/${g//.//}/$a/$v/$a-$v.$p
  [ -f $f ] || mvn -q dependency:get -Dartifact=$1 -Dtransitive=false
  [ $p = jar ] && { unzip -qo $f -d $t/classes; return; }
  d=$t/aar/$a; rm -rf $d; unzip -qo $f -d $d; unzip -qo $d/classes.jar -d $t/classes
  pk=$pk:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ -d $d/res ] || return 0
  sed -i 's/<id /<item type="id" /g; s/android:lStar/lStar/g' $d/res/values*/*.xml 2>/dev/null || true
  rs="$rs -S $d/res"
}
C=androidx.compose
for x in runtime:runtime{,-saveable} ui:ui{,-geometry,-graphics,-text,-unit} foundation:foundation{,-layout} \
  animation:animation-core material:material-{icons-core,icons-extended,ripple}; do
  get $C.${x%%:*}:${x#*:}-android:1.7.6:aar
done
for x in $C.material3:material3-android:1.3.1 androidx.activity:activity{,-compose}:1.9.3 \
  androidx.lifecycle:lifecycle-{runtime-android,runtime-compose-android,viewmodel-android,viewmodel-savedstate}:2.8.3 \
  androidx.core:core:1.13.1 androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 \
  androidx.savedstate:savedstate:1.2.1 androidx.arch.core:core-runtime:2.2.0 androidx.test:monitor:1.8.0; do
  get $x:aar
done
for x in androidx.lifecycle:lifecycle-common-jvm:2.8.3 androidx.arch.core:core-common:2.2.0 \
  androidx.collection:collection-jvm:1.4.4 org.jetbrains.kotlinx:kotlinx-coroutines-{android,core-jvm}:1.7.3 \
  org.jetbrains.kotlin:kotlin-stdlib:2.2.0; do
  get $x:jar
done
aapt p -f -m -J $t/gen -M src/main/AndroidManifest.xml $rs -A src/main/assets --auto-add-overlay \
  --extra-packages ${pk#:} -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
