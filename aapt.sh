#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes,
# and has Debian's aapt make R (compiled into target/classes) and target/resources.ap_.
set -e
cd target
rm -rf aarx r && mkdir -p aarx r classes
res=() pkgs=()
for a in aar/*.aar; do
  d=aarx/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  fi
done
# aapt 1 rejects <id name="x"/> in some AARs' values
sed -i 's/<id name=/<item type="id" name=/g' aarx/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J r -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
