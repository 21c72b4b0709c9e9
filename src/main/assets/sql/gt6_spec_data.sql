-- Codes the Greentest 6 uses: type 1 maps a group id, type 2 a product id.
create table gt6_spec_data (type integer not null, id integer not null, value integer not null)
insert into gt6_spec_data (type, id, value) values (1, 1, 1)
insert into gt6_spec_data (type, id, value) values (1, 2, 2)
insert into gt6_spec_data (type, id, value) values (2, 101, 1)
insert into gt6_spec_data (type, id, value) values (2, 102, 2)
insert into gt6_spec_data (type, id, value) values (2, 103, 3)
