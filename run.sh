#!/usr/bin/env bash
# Starts a program of the storage policy service on the stand-ins of stubs/:
#
#   ./run.sh storage                  StorageMain: PBM, SMS and SPS
#   ./run.sh pbm                      PbmMain: PBM alone
#   ./run.sh upgrade ARGS...          UpgradeMain
#   ./run.sh patch ARGS...            PatchUpgradeMain
#
# It builds what is not built yet (BUILD=1: builds again), and runs in 001_vmware/target, where
# ../conf is 001_vmware/conf. Settings (environment, each with its default):
#   PORT=8090                         the HTTP port of the managed objects (127.0.0.1)
#   FEATURES=001_vmware/conf/features.properties   the feature flags (RISE=true, FCD=true, ...)
#   VC_INVENTORY, SMS_DATA            the inventory and VASA provider data (samples in stubs/)
#   KV_DIR=001_vmware/target/kvstore  the KV store, kept across restarts
#   JAVA_OPTS                         more JVM options (-Dname=value of the stand-ins)
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
case "${1:-}" in
   storage) main=com.vmware.sps.StorageMain ;;
   pbm) main=com.vmware.pbm.app.PbmMain ;;
   upgrade) main=com.vmware.sps.UpgradeMain ;;
   patch) main=com.vmware.sps.PatchUpgradeMain ;;
   *) sed -n '2,15p' "$0"; exit 2 ;;
esac
shift
target="$top/001_vmware/target"
if [ ! -f "$target/classpath.txt" ] || [ ! -d "$target/classes" ] || [ -n "${BUILD:-}" ]; then
   (cd "$top" && mvn -q -B package -DskipTests dependency:build-classpath \
      -Dmdep.outputFile=target/classpath.txt)
fi
cd "$target"
exec java -cp "$target/classes:$(cat "$target/classpath.txt")" \
   -Dpbm.config=../conf/pbm-spring-config.xml \
   -Dsms.config=../conf/sms-spring-config.xml \
   -Dxml.config=file:../conf/sps-spring-config.xml \
   -Dpbm.http.port="${PORT:-8090}" \
   -Dspbm.features.file="${FEATURES:-$top/001_vmware/conf/features.properties}" \
   -Dvc.inventory="${VC_INVENTORY:-$top/stubs/src/main/resources/vc-inventory.xml}" \
   -Dvc.record="$target/vc-record.xml" \
   -Dsms.vasa.data="${SMS_DATA:-$top/stubs/src/main/resources/sms-vasa-data.xml}" \
   -Dspbm.kv.dir="${KV_DIR:-$target/kvstore}" \
   -Dsms.kvstore.dir="${KV_DIR:-$target/kvstore}/sms" \
   -Dqs.dir="$target/qs" \
   ${JAVA_OPTS:-} "$main" "$@"
