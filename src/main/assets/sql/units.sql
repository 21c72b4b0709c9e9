create table units (id integer primary key, name text not null)
insert into units (id, name) values (1, 'mg')
insert into units (id, name) values (2, 'g')
