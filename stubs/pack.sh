#!/bin/sh
# Packs the stand-in source packages in stubs/ as the installer fetches them:
# into DW/ (for -local) and into target/download_site/ (served by download_site.java).
cd `dirname $0`/.. || exit 1
site=target/download_site
mkdir -p DW $site/A-Circuit $site/mkatoms/Source || exit 1
tar -czf DW/ACircuit.tar.gz -C stubs ACircuit &&
tar -czf DW/mkatoms-latest.tgz -C stubs mkatoms-1.0 &&
cp DW/ACircuit.tar.gz $site/A-Circuit/ &&
cp DW/mkatoms-latest.tgz $site/mkatoms/Source/
