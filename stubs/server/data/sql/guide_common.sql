-- Stand-in for the app's content server: rows every guide database carries (English), for the
-- guide ${GUIDE_ID}: the location types and groups, and the facts places can be filtered by.
INSERT INTO LocationTypeGroup (locationTypeGroupId, language, name) VALUES
 (1, 'en', 'Attractions'), (2, 'en', 'Accommodations'), (3, 'en', 'Gastronomy'), (4, 'en', 'Nightlife'),
 (5, 'en', 'Shopping'), (10, 'en', 'Destinations');

INSERT INTO LocationType (locationTypeId, locationTypeGroupId, language, name) VALUES
 (1, 10, 'en', 'Country'), (2, 10, 'en', 'Region'), (4, 10, 'en', 'City'), (10, 1, 'en', 'Sight'),
 (11, 1, 'en', 'Museum / Gallery'), (16, 1, 'en', 'Guided tour'), (21, 2, 'en', 'Hotel'), (22, 2, 'en', 'Hostel'),
 (27, 3, 'en', 'Restaurant'), (28, 3, 'en', 'Cafe'), (30, 4, 'en', 'Bar'), (35, 5, 'en', 'Shop');

INSERT INTO LocationFactFilterable (locationTypeId, factTypeId, guideId, language, factClass, seqOrder) VALUES
 (21, 9, ${GUIDE_ID}, NULL, 'TEXT', 1), (21, 11, ${GUIDE_ID}, NULL, 'PRICE_RANGE', 2), (22, 11, ${GUIDE_ID}, NULL, 'PRICE_RANGE', 1),
 (27, 10, ${GUIDE_ID}, NULL, 'TEXT', 1), (28, 10, ${GUIDE_ID}, NULL, 'TEXT', 1), (17, 24, ${GUIDE_ID}, NULL, 'PRICE_RANGE', 1);
