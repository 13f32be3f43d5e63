#!/bin/bash
# Run by hand. Builds ../assets/oxford-dictionary/lexicon.sqlite3 and its manifest.json from
# lexicon.sql; the audio and illustration packs the local stub server serves (stubs/packs/<object
# key>, named by SHA-256 as the lexicon's rows say, listed in stubs/packs/index.tsv); and the phoneme
# clips with their manifest (../assets/phonemes/). Needs sqlite3, espeak-ng and python3.
set -e
cd "$(dirname "$0")"
out=../assets/oxford-dictionary packs=../../../stubs/packs ph=../assets/phonemes tmp=$(mktemp -d)
db=$tmp/lexicon.sqlite3 sql="" index=""
sqlite3 $db < lexicon.sql
rm -rf $packs/oxford-audio $packs/oxford-resources $ph; mkdir -p $out $ph
# pack DIR: appends the file $tmp/item to $tmp/pack, sets sha, size and offset (of the item)
pack() { sha=$(sha256sum $tmp/item | cut -c1-64) size=$(stat -c %s $tmp/item) offset=$(stat -c %s $tmp/pack); cat $tmp/item >> $tmp/pack; }
# store DIR: moves $tmp/pack to stubs/packs/DIR/packs/sha256/xx/<sha>.pack, sets psha, total, key
store() {
    psha=$(sha256sum $tmp/pack | cut -c1-64) total=$(stat -c %s $tmp/pack); key=$1/packs/sha256/${psha:0:2}/$psha.pack
    mkdir -p $(dirname $packs/$key); mv $tmp/pack $packs/$key
}
: > $tmp/pack
while IFS='|' read -r name voice original text; do
    espeak-ng -v $voice -w $tmp/item "$text"; pack
    table=audio; [ $original = 1 ] && table=original_audio
    sql+="INSERT INTO $table VALUES('$name','$sha',KEY,$offset,$size);" index+="audio	$sha	KEY	$offset	$size"$'\n'
done < <(sqlite3 $db "SELECT name,voice,original,text FROM clip ORDER BY name")
store oxford-audio; sql=${sql//KEY/\'$key\'} index=${index//KEY/$key}
: > $tmp/pack
while IFS='|' read -r name color; do
    python3 -c "import struct,sys,zlib;c=lambda t,d:struct.pack('>I',len(d))+t+d+struct.pack('>I',zlib.crc32(t+d))
open(sys.argv[2],'wb').write(b'\x89PNG\r\n\x1a\n'+c(b'IHDR',struct.pack('>IIBBBBB',96,72,8,2,0,0,0))
+c(b'IDAT',zlib.compress((b'\0'+bytes.fromhex(sys.argv[1])*96)*72,9))+c(b'IEND',b''))" $color $tmp/item; pack
    sql+="INSERT INTO original_resource VALUES('$name','$sha',$size,PSHA,$offset,TOTAL,'image/png');"
    index+="resource	$sha	KEY	$offset	$size"$'\n'
done < <(sqlite3 $db "SELECT name,color FROM pic ORDER BY name")
store oxford-resources; sql=${sql//PSHA/\'$psha\'} sql=${sql//TOTAL/$total} index=${index//KEY/$key}
sqlite3 $db "$sql DROP TABLE clip; DROP TABLE pic; VACUUM;"
printf %s "$index" > $packs/index.tsv
cp $db $out/lexicon.sqlite3
printf '{"schema":"echo.oxford.package","schemaVersion":1,"sha256":"%s","bytes":%s}\n' \
    $(sha256sum $db | cut -c1-64) $(stat -c %s $db) > $out/manifest.json
# Phonemes: manifest key, hex code points of the file name, espeak-ng phoneme input (en-us).
json=""
while read -r symbol hex input; do
    [ -f $ph/ipa_$hex.wav ] || espeak-ng -v en-us -w $ph/ipa_$hex.wav "[[$input]]"
    json+="\"$symbol\":{\"file\":\"ipa_$hex.wav\"},"
done <<'EOF'
i 69 i:
ɪ 26a 'I
eɪ 65_26a eI
ɛ 25b E
æ e6 a
ɑ 251 A:
ɔ 254 O:
oʊ 6f_28a oU
ʊ 28a U
u 75 u:
ʌ 28c V
ə 259 @
ɚ 25a 3
ɝ 25d 3:
ɜː 25d 3:
aɪ 61_26a aI
aʊ 61_28a aU
ɔɪ 254_26a OI
p 70 p@
b 62 b@
t 74 t@
d 64 d@
k 6b k@
g 67 g@
f 66 f
v 76 v
θ 3b8 T
ð f0 D
s 73 s
z 7a z
ʃ 283 S
ʒ 292 Z
h 68 h@
tʃ 74_283 tS@
dʒ 64_292 dZ@
m 6d m
n 6e n
ŋ 14b N
l 6c l
ɹ 279 r@
w 77 w@
j 6a j@
EOF
printf '{"version":1,"sounds":{%s}}\n' "${json%,}" > $ph/manifest.json
rm -rf $tmp
