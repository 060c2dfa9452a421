#!/bin/sh
# Makes the key material for a try of the security stand-ins in stubs/ (not the commercial
# toolkit): with keytool, an RSA 2048 key pair and a self-signed SHA256withRSA certificate in a
# PKCS12 keystore at the path and alias that HOME/conf/secu.conf names (KeyStoreFile, KeyAlias;
# default keys/sign.p12 and g2bsign), protected by PASSWORD. Also exports the certificate as PEM
# (HOME/keys/sign.pem) and, when missing, writes the AES key of CipherUtil (HOME/keys/cipher.key).
# An existing keystore is replaced.
#
# usage: make-keys.sh HOME PASSWORD [DNAME]
#   DNAME defaults to "CN=G2BCLIENT01, OU=G2B Client, O=G2B Test, C=KR"
# Afterwards write HOME/conf/passwd with SEncPasswd (stdin: PASSWORD, then HOME/conf),
# running java with -Dg2b.root=HOME so that it finds HOME/keys/cipher.key.
set -e
if [ $# -lt 2 ]; then
	echo "usage: $0 HOME PASSWORD [DNAME]" >&2
	exit 1
fi
H=$(cd "$1" && pwd)
PASS=$2
DNAME=${3:-"CN=G2BCLIENT01, OU=G2B Client, O=G2B Test, C=KR"}
CONF="$H/conf/secu.conf"

conf() {
	v=""
	[ -f "$CONF" ] && v=$(sed -n "s/^[[:space:]]*$1[[:space:]]*[=:][[:space:]]*//p" "$CONF" | tail -n 1 | tr -d '\r')
	echo "${v:-$2}"
}
STORE=$(conf KeyStoreFile keys/sign.p12)
ALIAS=$(conf KeyAlias g2bsign)
case "$STORE" in
	/*) ;;
	*) STORE="$H/$STORE" ;;
esac

mkdir -p "$(dirname "$STORE")" "$H/keys"
rm -f "$STORE"
keytool -genkeypair -noprompt -keystore "$STORE" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" \
	-alias "$ALIAS" -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 -dname "$DNAME"
keytool -exportcert -rfc -keystore "$STORE" -storetype PKCS12 -storepass "$PASS" -alias "$ALIAS" -file "$H/keys/sign.pem"

if [ ! -f "$H/keys/cipher.key" ]; then
	umask 077
	head -c 32 /dev/urandom | base64 > "$H/keys/cipher.key"
fi

echo "keystore   : $STORE (alias $ALIAS)"
echo "certificate: $H/keys/sign.pem"
echo "cipher key : $H/keys/cipher.key"
keytool -list -v -keystore "$STORE" -storetype PKCS12 -storepass "$PASS" -alias "$ALIAS" | sed -n 's/^Owner: /subject DN : /p'
