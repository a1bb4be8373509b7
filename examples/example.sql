/* A tiny script for the example: a table, two rows and a query. */
CREATE TABLE samples (id INT, name VARCHAR(20), depth DOUBLE);
INSERT INTO samples VALUES (1, 'Top', 10.5);
INSERT INTO samples VALUES (2, 'Base', 42.0);
SELECT * FROM samples ORDER BY depth;
