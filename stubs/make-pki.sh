#!/usr/bin/env bash
# STAND-IN DATA: makes the test CAs (XCA2, MOICA, GCA), their OCSP responder certificates
# and the card files that the card library stand-in reads. Run once; what it makes is
# committed. Cards: PKCS#12 files, password = PIN 123456, aliases "sign" and "encrypt",
# certificates left unencrypted so that they can be read before login.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf pki readers && mkdir -p pki readers ../src/main/resources/utils/certificates src/main/resources/tw/com/chttl
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
PIN=123456
declare -A PORT=([xca2]=9881 [moica]=9882 [gca]=9883) NAME=([xca2]="XCA2 Test CA" [moica]="MOICA Test CA" [gca]="GCA Test CA")
serial=4096

for ca in xca2 moica gca; do
  d=pki/$ca
  mkdir -p $d && touch $d/index.txt && echo "unique_subject = no" > $d/index.txt.attr
  openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -keyout $tmp/$ca.key -out $d/ca.pem \
    -days 7300 -subj "/C=TW/O=Test/CN=${NAME[$ca]}" 2>/dev/null
  openssl req -new -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -keyout $d/ocsp.key -out $tmp/r.csr \
    -subj "/C=TW/O=Test/CN=${NAME[$ca]} OCSP Responder" 2>/dev/null
  printf 'extendedKeyUsage=OCSPSigning\nkeyUsage=critical,digitalSignature\n' > $tmp/r.ext
  openssl x509 -req -in $tmp/r.csr -CA $d/ca.pem -CAkey $tmp/$ca.key -set_serial $((serial++)) -days 7300 \
    -extfile $tmp/r.ext -out $d/ocsp.pem 2>/dev/null
done

# card FOLDER CARDNO CA STATUS(V|R) SUBJECT
card() {
  local folder=readers/$1 no=$2 ca=$3 d=pki/$3 status=$4 subject=$5
  mkdir -p $folder
  for use in sign encrypt; do
    local ku=digitalSignature,nonRepudiation; [ $use = encrypt ] && ku=keyEncipherment,dataEncipherment
    printf 'authorityInfoAccess=OCSP;URI:http://localhost:%s\nauthorityKeyIdentifier=keyid\nkeyUsage=critical,%s\n' \
      "${PORT[$ca]}" $ku > $tmp/c.ext
    openssl req -new -newkey rsa:2048 -nodes -keyout $tmp/$use.key -out $tmp/c.csr -utf8 -subj "$subject" 2>/dev/null
    local s=$((serial++))
    openssl x509 -req -in $tmp/c.csr -CA $d/ca.pem -CAkey $tmp/$ca.key -set_serial $s -days 7300 \
      -extfile $tmp/c.ext -out $tmp/$use.pem 2>/dev/null
    local end=$(openssl x509 -in $tmp/$use.pem -noout -enddate -dateopt iso_8601 | sed 's/.*=//; s/[-: ]//g; s/^20//')
    local revoked=""; [ $status = R ] && revoked=$(date -u +%y%m%d%H%M%SZ)
    printf '%s\t%s\t%s\t%X\tunknown\t%s\n' $status "$end" "$revoked" $s \
      "$(openssl x509 -in $tmp/$use.pem -noout -subject -nameopt compat | sed 's/^subject=//')" >> $d/index.txt
    openssl pkcs12 -export -inkey $tmp/$use.key -in $tmp/$use.pem -name $use -certpbe NONE \
      -passout pass:$PIN -out $tmp/$use.p12
    keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -importkeystore -noprompt \
      -srckeystore $tmp/$use.p12 -srcstoretype PKCS12 -srcstorepass $PIN \
      -destkeystore $folder/$no.p12 -deststoretype PKCS12 -deststorepass $PIN >/dev/null 2>&1
  done
}
card xca T0000001 xca2 V "/C=TW/O=XCA2 Test/CN=臺中市立示範國民中學/serialNumber=2.16.886.111.90010.90002.193601"
card xca-unregistered T0000002 xca2 V "/C=TW/O=XCA2 Test/CN=臺中市立未註冊國民小學/serialNumber=2.16.886.111.90010.90002.193999"
card xca-revoked T0000003 xca2 R "/C=TW/O=XCA2 Test/CN=臺中市立撤銷國民中學/serialNumber=2.16.886.111.90010.90002.193602"
card moica M0000001 moica V "/C=TW/CN=王小明/serialNumber=A123456789"
card gca G0000001 gca V "/C=TW/O=測試機關/CN=測試機關"

# XCA2 is the certificate the program ships; MOICA and GCA are the issuers the card library knows.
openssl x509 -in pki/xca2/ca.pem -outform DER -out ../src/main/resources/utils/certificates/XCA2.cer
cat pki/moica/ca.pem pki/gca/ca.pem > src/main/resources/tw/com/chttl/trust.pem
