#!/usr/bin/env bash
# Maven's generate-sources step: compiles the launcher's AIDL with Debian's aidl, packages the
# manifest and res/ with Debian's aapt for Robolectric, and fails when an id in aapt's R differs
# from the committed R.java, which stays the R that is compiled.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
out=target/aapt
aidl_out=target/generated-sources/aidl
rm -rf "$out" "$aidl_out"
mkdir -p "$out/r" "$aidl_out"
aidl -Isrc/main/aidl -o"$aidl_out" src/main/aidl/mobi/rennovik/launcher2/IMyAppWidgetManagerService.aidl
aapt package -f -m -J "$out/r" -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" \
	-F "$out/resources.ap_"
# Prints class.name=value for each id of an R.java, comments and spaces left out.
ids() {
	perl -0777 -ne 's{/\*.*?\*/}{}gs; s{//[^\n]*}{}g; s/\s+//g;
		while (/class(\w+)\{|int(?:\[\])?(\w+)=(\{[^}]*\}|[^;]*);/g) {
			if (defined $1) { $c = $1 } else { print "$c.$2=$3\n" } }' "$1" | sort
}
if ! diff <(ids src/main/java/mobi/rennovik/switchwidget/R.java) <(ids "$out/r/mobi/rennovik/switchwidget/R.java"); then
	echo "aapt's R differs from src/main/java/mobi/rennovik/switchwidget/R.java" >&2
	exit 1
fi
