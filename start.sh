#!/bin/bash
# Starts Axis_dvr on this machine and leaves it polling: the local MariaDB holding rows for three
# stand-in recorders (one with lost channels, one whose password in dvrsite is wrong) and for one
# name that does not resolve, the stand-ins themselves, then the program. Ctrl-C stops them all.
set -e
cd "$(dirname "$0")"
stubs/esurv-db
mvn -q -B -DskipTests package dependency:copy-dependencies -DincludeScope=runtime
mysql esurv <<'SQL'
DELETE FROM dvrsite;
DELETE FROM axisdvr_health;
INSERT INTO dvrsite (dvrip, atmid, username, password, dvrname, live) VALUES
    ('127.0.0.2', 'ATM-2', 'admin', 'pw2', 'hikvision', 'Y'),
    ('127.0.0.3', 'ATM-3', 'admin', 'pw3', 'hikvision', 'Y'),
    ('127.0.0.4', 'ATM-4', 'admin', 'wrong', 'hikvision', 'Y'),
    ('down.invalid', 'ATM-5', 'admin', 'pw5', 'hikvision', 'Y');
INSERT INTO axisdvr_health (ip) SELECT dvrip FROM dvrsite;
SQL
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java stubs/Recorder.java 127.0.0.2 admin pw2 &
java stubs/Recorder.java 127.0.0.3 admin pw3 201,401 &
java stubs/Recorder.java 127.0.0.4 admin pw4 &
for ip in 127.0.0.2 127.0.0.3 127.0.0.4; do
    until (exec 3<>/dev/tcp/$ip/80) 2>/dev/null; do sleep 0.5; done
done
mkdir -p target/run
cd target/run
ln -sfn /usr/share/tesseract-ocr/5/tessdata '.\tessdata'
PATH="$(cd ../../stubs && pwd):$PATH" java -Desurv.db='jdbc:mysql://127.0.0.1/esurv?user=esurv&password=CHANGE_ME' \
    -cp '../classes:../dependency/*' torbenex.Axis_dvr
