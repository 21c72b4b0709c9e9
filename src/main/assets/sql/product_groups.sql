-- function holds the flag bits a device construction must have for the group to be offered.
-- Id 0 is the radiation page and -1 the water page; image is a plain placeholder PNG.
create table product_groups (id integer primary key, string integer, function integer not null, order_index integer, image blob)
insert into product_groups (id, string, function, order_index, image) values (1, 1, 1, 1, X'89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000164944415478DA63705EE04E126218D530AA61F86A000069C82A1048DD22890000000049454E44AE426082')
insert into product_groups (id, string, function, order_index, image) values (2, 2, 2, 2, X'89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000164944415478DA63F8DDC340126218D530AA61F86A0000D92987106CC075C30000000049454E44AE426082')
insert into product_groups (id, string, function, order_index, image) values (0, 3, 4, 3, X'89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000164944415478DA63F87BC39424C430AA6154C3F0D5000049F00A1F6F9AF5860000000049454E44AE426082')
insert into product_groups (id, string, function, order_index, image) values (-1, 4, 8, 4, X'89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000164944415478DA6390EB784A126218D530AA61F86A000037748B104F42A06A0000000049454E44AE426082')
