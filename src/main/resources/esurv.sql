-- The two tables of the esurv database that Axis_dvr reads and writes.

-- The recorders: the three threads poll the rows with dvrname 'hikvision' and live 'Y'.
CREATE TABLE IF NOT EXISTS dvrsite (
    dvrip VARCHAR(64),
    atmid VARCHAR(64),
    username VARCHAR(64),
    password VARCHAR(64),
    dvrname VARCHAR(64),
    live CHAR(1)
);

-- One health row a recorder, matched by ip and rewritten on every pass.
CREATE TABLE IF NOT EXISTS axisdvr_health (
    ip VARCHAR(64),
    cdate DATETIME,
    status CHAR(1),
    last_communication DATETIME,
    cam1 VARCHAR(16),
    cam2 VARCHAR(16),
    cam3 VARCHAR(16),
    cam4 VARCHAR(16),
    hdd VARCHAR(64),
    latency VARCHAR(16),
    capacity VARCHAR(64),
    freespace VARCHAR(64),
    recording_from VARCHAR(64),
    login_status CHAR(1)
);
