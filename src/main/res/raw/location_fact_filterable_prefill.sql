INSERT INTO LocationFactFilterable(locationTypeId,factTypeId,guideId,language,factClass,seqOrder) VALUES (21,9,0,NULL,'TEXT',1);
INSERT INTO LocationFactFilterable(locationTypeId,factTypeId,guideId,language,factClass,seqOrder) VALUES (21,11,0,NULL,'PRICE_RANGE',2);
INSERT INTO LocationFactFilterable(locationTypeId,factTypeId,guideId,language,factClass,seqOrder) VALUES (22,11,0,NULL,'PRICE_RANGE',1);
INSERT INTO LocationFactFilterable(locationTypeId,factTypeId,guideId,language,factClass,seqOrder) VALUES (27,10,0,NULL,'TEXT',1);
INSERT INTO LocationFactFilterable(locationTypeId,factTypeId,guideId,language,factClass,seqOrder) VALUES (28,10,0,NULL,'TEXT',1);
INSERT INTO LocationFactFilterable(locationTypeId,factTypeId,guideId,language,factClass,seqOrder) VALUES (17,24,0,NULL,'PRICE_RANGE',1);
