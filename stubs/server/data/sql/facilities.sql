-- Stand-in for the app's content server: the facilities ("near me now") of every guide, English.
-- Rows of the guide asked for are kept, the others are deleted after loading.
INSERT INTO FacilityGroup (facilityGroupId, language, seqOrder, name) VALUES
 (1, 'en', 1, 'Public transport'), (2, 'en', 2, 'Services');

INSERT INTO FacilityType (seqOrder, facilityTypeId, language, facilityGroupId, facilityTypeName, minZoomLevel) VALUES
 (1, 1, 'en', 1, 'Subway station', 12), (2, 2, 'en', 1, 'Tram stop', 14), (3, 3, 'en', 1, 'Bus stop', 15),
 (4, 4, 'en', 1, 'Railway station', 11), (5, 10, 'en', 2, 'Pharmacy', 15), (6, 11, 'en', 2, 'Tourist information', 13);

INSERT INTO Facility (guideId, facilityTypeId, latitude, longitude, facilityName, facilityDescription) VALUES
 (1, 1, 48.20826, 16.37193, 'Stephansplatz', 'U1, U3'),
 (1, 1, 48.20065, 16.36906, 'Karlsplatz', 'U1, U2, U4'),
 (1, 1, 48.18493, 16.31870, 'Schönbrunn', 'U4'),
 (1, 2, 48.20308, 16.36907, 'Oper, Karlsplatz', 'Trams 1, 2, D, 71'),
 (1, 4, 48.18512, 16.37599, 'Wien Hauptbahnhof', 'Main railway station'),
 (1, 11, 48.20601, 16.36920, 'Tourist Info Albertinaplatz', 'Daily 9:00-18:00'),
 (2, 1, 48.85863, 2.34752, 'Châtelet', 'Lines 1, 4, 7, 11, 14'),
 (2, 1, 48.86074, 2.33646, 'Palais Royal - Musée du Louvre', 'Lines 1, 7'),
 (2, 1, 48.85566, 2.29341, 'Bir-Hakeim', 'Line 6'),
 (2, 3, 48.85340, 2.34840, 'Cité - Parvis Notre-Dame', 'Buses 21, 38, 47, 85'),
 (2, 4, 48.87615, 2.35770, 'Gare de l''Est', 'Railway station'),
 (2, 10, 48.85430, 2.33300, 'Pharmacie Saint-Germain', 'Daily 8:30-21:00'),
 (3, 1, 41.89120, 12.49150, 'Colosseo', 'Metro B'),
 (3, 1, 41.90990, 12.45860, 'Ottaviano', 'Metro A'),
 (3, 1, 41.90590, 12.48270, 'Spagna', 'Metro A'),
 (3, 3, 41.89590, 12.47670, 'Largo di Torre Argentina', 'Buses 40, 64, 70, 87'),
 (3, 4, 41.90100, 12.50180, 'Roma Termini', 'Main railway station'),
 (3, 11, 41.90120, 12.48340, 'Tourist Infopoint Fontana di Trevi', 'Daily 9:30-19:00');
