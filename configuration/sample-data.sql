-- Sample data for configuration/application.conf. H2 runs this script on every new connection,
-- so each table is created only once and filled only while it is empty.
CREATE TABLE IF NOT EXISTS users(id INT AUTO_INCREMENT PRIMARY KEY, username VARCHAR(64), password_hash VARCHAR(128),
  first_name VARCHAR(64), last_name VARCHAR(64), email VARCHAR(128), client_identifier VARCHAR(64));
INSERT INTO users(username, password_hash, first_name, last_name, email, client_identifier)
  SELECT * FROM (VALUES
    ('admin', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', 'Ada', 'Admin', 'admin@example.com', 'sample'),
    ('viewer', 'd35ca5051b82ffc326a3b0b6574a9a3161dee16b9478a199ee39cd803ce5b799', 'Vic', 'Viewer', 'viewer@example.com', 'sample'))
  WHERE NOT EXISTS (SELECT 1 FROM users);

CREATE TABLE IF NOT EXISTS user_roles(user_id INT, role_name VARCHAR(64));
INSERT INTO user_roles SELECT * FROM (VALUES (1, 'admin'), (2, 'analyst')) WHERE NOT EXISTS (SELECT 1 FROM user_roles);

CREATE TABLE IF NOT EXISTS user_areas(user_id INT, area_short_name VARCHAR(64));
INSERT INTO user_areas SELECT * FROM (VALUES (1, 'ops'), (2, 'ops')) WHERE NOT EXISTS (SELECT 1 FROM user_areas);

CREATE TABLE IF NOT EXISTS saved_filter_sets(id_hash INT PRIMARY KEY, filter_set_values VARCHAR(4000));

CREATE TABLE IF NOT EXISTS saved_filter_user_map(id INT AUTO_INCREMENT PRIMARY KEY, user_id INT, filter_set_id_hash INT,
  filter_set_name VARCHAR(128), area_name VARCHAR(64), visualization_name VARCHAR(64));

CREATE TABLE IF NOT EXISTS regions(code VARCHAR(8), name VARCHAR(64));
INSERT INTO regions SELECT * FROM (VALUES ('N', 'North'), ('S', 'South')) WHERE NOT EXISTS (SELECT 1 FROM regions);

CREATE TABLE IF NOT EXISTS categories(code VARCHAR(8), name VARCHAR(64), region VARCHAR(8));
INSERT INTO categories SELECT * FROM (VALUES ('PWR', 'Power', 'N'), ('STO', 'Storage', 'N'), ('PWR', 'Power', 'S'))
  WHERE NOT EXISTS (SELECT 1 FROM categories);

CREATE TABLE IF NOT EXISTS sites(id INT PRIMARY KEY, name VARCHAR(64), region VARCHAR(8), category VARCHAR(8), capacity INT,
  opened DATE, active CHAR(1), lat DOUBLE, lon DOUBLE, email VARCHAR(128));
INSERT INTO sites SELECT * FROM (VALUES
    (1, 'Alpha Plant', 'N', 'PWR', 500, DATE '2015-03-01', 'Y', 40.0, -100.0, 'alpha@example.com'),
    (2, 'Bravo Depot', 'S', 'STO', 120, DATE '2019-07-15', 'N', 35.0, -95.0, 'bravo@example.com'),
    (3, 'Charlie Yard', 'N', 'STO', 800, DATE '2021-01-10', 'Y', 45.0, -110.0, 'charlie@example.com'),
    (4, 'Delta Works', 'S', 'PWR', 50, DATE '2010-11-30', 'Y', 33.0, -90.0, 'delta@example.com'))
  WHERE NOT EXISTS (SELECT 1 FROM sites);

CREATE TABLE IF NOT EXISTS devices(id INT PRIMARY KEY, name VARCHAR(64), site_id INT);
INSERT INTO devices SELECT * FROM (VALUES (11, 'Pump A', 1), (12, 'Valve B', 1), (13, 'Spare C', NULL), (14, 'Gauge D', 2))
  WHERE NOT EXISTS (SELECT 1 FROM devices);

CREATE TABLE IF NOT EXISTS sensors(id INT PRIMARY KEY, name VARCHAR(64), device_id INT);
INSERT INTO sensors SELECT * FROM (VALUES (101, 'Temp 1', 11), (102, 'Flow 2', 11), (103, 'Press 3', 12))
  WHERE NOT EXISTS (SELECT 1 FROM sensors);

CREATE TABLE IF NOT EXISTS readings(site_id INT, month_no INT, reading INT, kind VARCHAR(16));
INSERT INTO readings SELECT * FROM (VALUES (1, 1, 10, 'output'), (1, 2, 14, 'output'), (1, 3, 9, 'output'),
    (2, 1, 4, 'output'), (2, 2, 6, 'output'), (2, 3, 5, 'output'))
  WHERE NOT EXISTS (SELECT 1 FROM readings);
