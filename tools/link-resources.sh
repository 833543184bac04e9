#!/usr/bin/env bash
# Links the app's resources with the AndroidX/Material ones, using Debian's aapt against API 29's
# framework-res, into target/resources.ap_ (read by Robolectric) and the libraries' R classes.
# The committed R.java is the app's R: res/values/public.xml and the ids, written here from it, give
# every resource that exists its number there, and the build stops when aapt's table disagrees.
set -euo pipefail
cd "$(dirname "$0")/.."

T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_R=src/main/java/com/example/androidemptyproject/R.java
AARS=libs/target/aar
GEN=$T/generated-sources/r

rm -rf "$T/res-app" "$T/res-libs" "$GEN"
mkdir -p "$T/res-libs" "$GEN"
cp -r src/main/res "$T/res-app"

# The libraries' resources, with three forms aapt 1 refuses rewritten, and their packages.
packages=()
for dir in "$AARS"/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  cp -r "$dir/res" "$T/res-libs/$name"
  find "$T/res-libs/$name" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' \
    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
    -e 's/<id name=/<item type="id" name=/g' {} +
  find "$T/res-libs/$name" -path '*/layout*/*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# "type name value" for every resource of the committed R.java.
awk '/static final class/ { type = $5 }
     /public static int/ { gsub(/;/, "", $6); print type, $4, $6 }' "$APP_R" > "$T/r-committed.txt"

# The resources that exist: files by name, values entries by their name (style dots read as _).
{
  for f in "$T"/res-app/*/*; do
    d=$(basename "$(dirname "$f")"); n=$(basename "$f"); echo "${d%%-*} ${n%%.*} ${n%%.*}"
  done
  cat "$T"/res-app/values*/*.xml | tr '\n' ' ' | grep -oE '<(string|color|dimen|style|item type="[a-z]+") name="[^"]+"' |
    sed -E 's/<item type="([a-z]+)"/<\1/; s/^<([a-z]+) name="([^"]+)"$/\1 \2/' |
    awk '{ r = $2; gsub(/\./, "_", r); print $1, r, $2 }'
} | sort -u > "$T/res-existing.txt"

{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk '$1 == "id" { printf "    <item type=\"id\" name=\"%s\"/>\n", $2 }' "$T/r-committed.txt"
  awk 'NR == FNR { xml[$1 " " $2] = $3; next }
       $1 == "id" || ($1 " " $2) in xml {
         name = ($1 == "id") ? $2 : xml[$1 " " $2]
         printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $1, name, $3 }' \
    "$T/res-existing.txt" "$T/r-committed.txt"
  echo '</resources>'
} > "$T/res-app/values/public.xml"

args=(package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$T/res-app")
for dir in "$T"/res-libs/*/; do args+=(-S "$dir"); done
[ -d src/main/assets ] && args+=(-A src/main/assets)
args+=(-I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$GEN" -F "$T/resources.ap_")
aapt "${args[@]}"

# Every resource of the committed R.java that aapt made must carry the committed number.
GEN_R=$GEN/com/example/androidemptyproject/R.java
awk '/static final class/ { type = $5 }
     /public static final int [a-zA-Z0-9_]+=0x/ { split($5, kv, "="); sub(/;/, "", kv[2]); print type, kv[1], tolower(kv[2]) }' \
  "$GEN_R" > "$T/r-linked.txt"
mismatch=$(awk 'NR == FNR { want[$1 " " $2] = sprintf("0x%08x", $3); next }
                ($1 " " $2) in want && want[$1 " " $2] != $3 { print $1 "." $2 ": R.java " want[$1 " " $2] ", linked " $3 }' \
  "$T/r-committed.txt" "$T/r-linked.txt")
if [ -n "$mismatch" ]; then
  echo "The linked resource numbers disagree with the committed R.java:" >&2
  echo "$mismatch" >&2
  exit 1
fi
rm "$GEN_R"
