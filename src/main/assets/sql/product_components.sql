-- id is the product; value is the amount of the component in 100 g of it.
create table product_components (id integer not null, component_id integer not null, value real)
insert into product_components (id, component_id, value) values (101, 201, 19.7)
insert into product_components (id, component_id, value) values (101, 202, 425)
insert into product_components (id, component_id, value) values (101, 203, 2.2)
