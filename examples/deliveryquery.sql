-- Example data for the delivery query task: one outbound-bill source, one audited and enabled scheme (id 30).
insert into t_bos_entityobject(fid, fnumber) values ('im_saloutbill', 'im_saloutbill');
insert into t_bd_measureunits(fid, fnumber, fprecision) values (40, 'PCS', 2);
insert into t_bd_material(fid, fnumber, fname, fbaseunit) values (50, 'M50', 'Pump', 40), (51, 'M51', 'Valve', 40);
insert into t_im_saloutbill(fid, fbillno, fbillstatus, fbiztime, forg) values (60, 'OUT60', 'C', '2026-12-01 00:00:00', 100);
insert into t_im_saloutbillentry(fentryid, fid, fseq, fmaterial, fqty, fbaseunit) values (600, 60, 1, 50, 5, 40), (601, 60, 2, 51, 7, 40);
insert into t_mrp_billfieldtransfer(fid, fsrcbill) values (10, 'im_saloutbill');
insert into t_mrp_billfieldtransfer_e(fentryid, fid, fseq, fdestfieldflag, fsourcefieldflag, fconverttype) values
  (101, 10, 1, 'materiel', 'billentry.material', '0'), (102, 10, 2, 'stockorg', 'org', '0'),
  (103, 10, 3, 'qty', 'billentry.qty', '0'), (104, 10, 4, 'deliverydate', 'biztime', '0');
insert into t_mrp_resource_dataconf_rgt(fid, fnumber, fname, fbillfieldtransfer) values (20, 'S01', 'Outbound bills', 10);
insert into t_mds_deliveryqueryset(fid, fnumber, fname, fstatus, fenable) values (30, 'DQ30', 'Delivery query', 'C', '1');
insert into t_mds_deliveryqueryset_r(fentryid, fid, fseq, fuse, fresource, fdeliverytype) values (301, 30, 1, true, 20, '1');
