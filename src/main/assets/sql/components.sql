-- A component's id is also the id of its label in strings.
create table components (id integer primary key, unit_id integer, color text)
insert into components (id, unit_id, color) values (201, 1, '#FFB300')
insert into components (id, unit_id, color) values (202, 1, '#7CB342')
insert into components (id, unit_id, color) values (203, 2, '#6D4C41')
